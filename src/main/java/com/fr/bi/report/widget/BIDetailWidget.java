/*
 * Detail-table widget. parseJSON reads dimension definitions, the view setting, the page, the sort
 * order and row filters. getTargetDimension works out which table drives the rows. getCubeNode
 * feeds that table, the dimensions, the shown columns, the sort order and the parent widget to a
 * new DetailExecutor, and createBIBlock wraps the widget in a PolyCubeDetailECBlock. The page is
 * read when the block or node is created, so parseJSON or setPage must run before either call.
 */
package com.fr.bi.report.widget;

import com.fr.bi.cube.engine.report.detail.DetailExecutor;
import com.fr.bi.cube.engine.report.detail.PolyCubeDetailECBlock;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.cube.engine.store.filter.FilterDimensionForDrill;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableField;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.BITableReportSetting;
import com.fr.bi.report.data.detailtarget.BIDateDetailTarget;
import com.fr.bi.report.data.detailtarget.BIDateFormulaDetaiTarget;
import com.fr.bi.report.data.detailtarget.BIDetailTarget;
import com.fr.bi.report.data.detailtarget.BINumberDetailTarget;
import com.fr.bi.report.data.detailtarget.BINumberFormulaDetailTarget;
import com.fr.bi.report.data.detailtarget.BIStringDetailTarget;
import com.fr.bi.report.data.detailtarget.BIStringFormulaDetailTarget;
import com.fr.bi.report.data.target.filter.GeneralFilter;
import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.report.poly.TemplateBlock;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 明细表：按行列出主表的数据，"view"的第一组维度是显示的列
 */
public class BIDetailWidget extends BIAbstractWidget {
    /**
     * Replaced only when the JSON has "dimensions"; otherwise it stays an empty array, not null.
     */
    private BIDetailTarget[] dimensions = new BIDetailTarget[0];
    private BITableReportSetting setting = new BITableReportSetting();
    private String[] sortTargets;
    /**
     * 名字 -> 对明细行的过滤
     */
    private Map<String, TargetFilter> targetFilterMap = new LinkedHashMap<String, TargetFilter>();
    private int page = 1;

    @Override
    public void parseJSON(JSONObject jo, long userId) throws Exception {
        super.parseJSON(jo, userId);
        if (jo.has("dimensions")) {
            JSONObject dims = jo.getJSONObject("dimensions");
            JSONArray names = dims.names();
            List<BIDetailTarget> list = new ArrayList<BIDetailTarget>();
            for (int i = 0; names != null && i < names.length(); i++) {
                JSONObject dj = dims.getJSONObject(names.getString(i));
                // The entry's key doubles as its name when none is given, so {"a":{"type":0}}
                // becomes a number target named a.
                if (!dj.has("name")) {
                    dj.put("name", names.getString(i));
                }
                // The subclass is chosen from the raw entry first, so the right class parses the
                // rest of it.
                BIDetailTarget target = createDetailTarget(dj);
                target.parseJSON(dj, userId);
                list.add(target);
            }
            dimensions = list.toArray(new BIDetailTarget[list.size()]);
        }
        if (jo.has("view")) {
            setting.parseJSON(jo.getJSONObject("view"));
        }
        if (jo.has("page")) {
            page = jo.getInt("page");
        }
        if (jo.has("sort_sequence")) {
            JSONArray ja = jo.getJSONArray("sort_sequence");
            sortTargets = new String[ja.length()];
            for (int i = 0; i < ja.length(); i++) {
                sortTargets[i] = ja.getString(i);
            }
        }
        if (jo.has("target_filter")) {
            JSONObject fjo = jo.getJSONObject("target_filter");
            JSONArray names = fjo.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                // Filters that parse to null are dropped, and the map is never cleared, so a
                // second parseJSON adds to the existing entries.
                TargetFilter filter = GeneralFilter.parseFilter(fjo.getJSONObject(names.getString(i)), userId);
                if (filter != null) {
                    targetFilterMap.put(names.getString(i), filter);
                }
            }
        }
    }

    /**
     * "type"同维度：0数值，3日期，其他为文本；有"expression"的是公式列
     */
    private static BIDetailTarget createDetailTarget(JSONObject jo) throws Exception {
        // A missing type counts as 1, which falls to the text branch. For example,
        // {"type":3,"expression":...} gives a date formula target and {"type":0} gives a plain
        // number target.
        int type = jo.has("type") ? jo.getInt("type") : 1;
        if (jo.has("expression")) {
            switch (type) {
                case 0:
                    return new BINumberFormulaDetailTarget();
                case 3:
                    return new BIDateFormulaDetaiTarget();
                default:
                    return new BIStringFormulaDetailTarget();
            }
        }
        switch (type) {
            case 0:
                return new BINumberDetailTarget();
            case 3:
                return new BIDateDetailTarget();
            default:
                return new BIStringDetailTarget();
        }
    }

    public BIDetailTarget[] getAllDimension() {
        return dimensions;
    }

    /**
     * 显示的列
     */
    public String[] getViews() {
        return setting.getRow();
    }

    /**
     * 排序的先后，没有指定时按显示的列的顺序
     */
    public String[] getSortTargets() {
        // Any "sort_sequence", even an empty one, replaces the default column order.
        return sortTargets == null ? getViews() : sortTargets;
    }

    /**
     * 是否有序号列，0或1
     */
    public int getHasNumber() {
        // Any positive setting counts as 1; zero or a negative value gives 0.
        return setting.hasNumber() > 0 ? 1 : 0;
    }

    /**
     * 主表：显示的列的表中，其他各列的表都能关联到的那张，没有时取第一张
     */
    public BITableKey getTargetDimension() {
        List<BITableKey> tables = new ArrayList<BITableKey>();
        String[] views = getViews();
        for (int i = 0; i < views.length; i++) {
            BIDetailTarget t = CubeEngineUtils.findDimensionByName(views[i], dimensions);
            // Calculated targets and targets without a table are skipped, and each table is kept
            // once, in column order.
            if (t != null && !t.isCalculateTarget() && t.getTable() != null && !tables.contains(t.getTable())) {
                tables.add(t.getTable());
            }
        }
        for (int i = 0; i < tables.size(); i++) {
            boolean relatedToAll = true;
            for (int j = 0; j < tables.size() && relatedToAll; j++) {
                // The inner loop stops at the first table with no relation path. The check
                // includes each table paired with itself.
                relatedToAll = CubeEngineUtils.getRelationPathsBetween(tables.get(i), tables.get(j)) != null;
            }
            if (relatedToAll) {
                return tables.get(i);
            }
        }
        // Suppose A has no path to B, B has one to A, and each table reaches itself: then B is
        // returned. If no table reaches all the others, the first table is the fallback, and an
        // empty list gives null.
        return tables.isEmpty() ? null : tables.get(0);
    }

    /**
     * 钻取到这个明细表的汇总组件
     */
    public String getParentWidget() {
        Filter4Drill drill = getParentDrill();
        return drill == null ? null : drill.widgetName;
    }

    public FilterDimensionForDrill getFilter4Drill() {
        Filter4Drill drill = getParentDrill();
        return drill == null ? null : drill.filter4Drill;
    }

    private Filter4Drill getParentDrill() {
        List<Filter4Drill> list = getFilter4DrillList();
        for (int i = 0; i < list.size(); i++) {
            // Drill entries with an empty widget name are skipped; the first named entry supplies
            // both the parent name and the drill filter.
            if (StringUtils.isNotEmpty(list.get(i).widgetName)) {
                return list.get(i);
            }
        }
        return null;
    }

    public Map<String, TargetFilter> getTargetFilterMap() {
        return targetFilterMap;
    }

    @Override
    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public boolean isFreeze() {
        return setting.isFreeze();
    }

    @Override
    public void calculateUsedRelations(Set<ColumnFieldKey> set, Set<BITableField> tfs) {
        for (int i = 0; i < dimensions.length; i++) {
            // Only the dimensions' own relations are gathered; the table field set is not read
            // here.
            dimensions[i].calculateUsedRelations(set);
        }
    }

    @Override
    protected TemplateBlock createBIBlock(String sessionID) {
        return new PolyCubeDetailECBlock(this, sessionID, page);
    }

    @Override
    public Object getCubeNode(String sessionID) {
        // Each call builds a new executor, so the main table is recomputed from the current views
        // every time.
        return new DetailExecutor(this, getTargetDimension(), getAllDimension(), getViews(), getSortTargets(),
                getParentWidget(), page, sessionID).getCubeNode();
    }
}
