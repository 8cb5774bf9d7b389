/*
 * Base of the summary widgets, table and chart. parseJSON reads dimensions, targets, the target
 * binding, target value filters and a target sort. The helper methods decide whether the whole
 * result must be computed before paging and whether totals must be recomputed. Subclasses choose
 * what is shown through getUsedDimensions and getUsedTargets, and getTargetsKey builds keys only
 * for those. calculateUsedRelations collects the relation paths a query needs between each
 * target's summary table and the dimension columns or filter fields.
 */
package com.fr.bi.report.widget;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.result.BIComplexExecutData;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BIAbstractFieldDefine;
import com.fr.bi.data.BIConstant;
import com.fr.bi.data.BITableField;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.filter.value.number.NumberFilterValue;
import com.fr.bi.report.data.target.BIDimensionTarget;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.general.NameObject;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 汇总的组件(表格、图表)：维度、指标、指标过滤和指标排序
 */
public abstract class BISumaryWidget extends BIAbstractWidget {
    /**
     * Stays empty, not null, when the JSON has no "dimensions".
     */
    private BIDimension[] dimensions = new BIDimension[0];
    private BISumaryTarget[] targets = new BISumaryTarget[0];
    private BITargetBind targetBind;
    /**
     * 指标名字 -> 对指标值的过滤
     */
    private Map<String, NumberFilterValue> targetFilterMap = new LinkedHashMap<String, NumberFilterValue>();
    /**
     * 按指标排序：名字是指标，值是排序方式
     */
    private NameObject targetSort;

    /**
     * Defaults to 1. It is protected so that subclasses can pass it to their blocks and queries.
     */
    protected int page = 1;

    /**
     * "dimensions"与"targets"都是以名字为键的对象
     */
    @Override
    public void parseJSON(JSONObject jo, long userId) throws Exception {
        super.parseJSON(jo, userId);
        if (jo.has("dimensions")) {
            JSONObject dims = jo.getJSONObject("dimensions");
            JSONArray names = dims.names();
            List<BIDimension> list = new ArrayList<BIDimension>();
            for (int i = 0; names != null && i < names.length(); i++) {
                JSONObject dj = dims.getJSONObject(names.getString(i));
                if (!dj.has("name")) {
                    // The entry's key becomes the dimension name when the entry has none.
                    dj.put("name", names.getString(i));
                }
                BIDimension dimension = BIDimension.parseDimension(dj, userId);
                // Entries the factory turns into null are skipped, so the array can be shorter
                // than the JSON object.
                if (dimension != null) {
                    list.add(dimension);
                }
            }
            dimensions = list.toArray(new BIDimension[list.size()]);
        }
        if (jo.has("targets")) {
            JSONObject tjo = jo.getJSONObject("targets");
            JSONArray names = tjo.names();
            List<BISumaryTarget> list = new ArrayList<BISumaryTarget>();
            for (int i = 0; names != null && i < names.length(); i++) {
                BISumaryTarget target = BISumaryTarget.parseTarget(tjo.getJSONObject(names.getString(i)), names.getString(i), userId);
                if (target != null) {
                    list.add(target);
                }
            }
            targets = list.toArray(new BISumaryTarget[list.size()]);
        }
        // 计算指标按名字找到它用到的指标
        Map<String, TargetGettingKey> targetMap = new HashMap<String, TargetGettingKey>();
        // The map is built only after every target exists and is then shared by all of them, so a
        // formula may name a target listed after it. With a repeated name, the later target's key
        // wins.
        for (int i = 0; i < targets.length; i++) {
            targetMap.put(targets[i].getName(), new TargetGettingKey(targets[i].createSumaryKey(), targets[i].getName()));
        }
        for (int i = 0; i < targets.length; i++) {
            targets[i].setTargetMap(targetMap);
        }
        if (jo.has("target_bind")) {
            // Created only when "target_bind" is present; otherwise getTargetBind returns null.
            targetBind = new BITargetBind(this);
            targetBind.parseJSON(jo.getJSONObject("target_bind"));
        }
        if (jo.has("target_filter")) {
            JSONObject fjo = jo.getJSONObject("target_filter");
            JSONArray names = fjo.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                NumberFilterValue value = BIConstant.TARGETFILTERTYPE.createNumberFilterValue(fjo.getJSONObject(names.getString(i)), userId);
                // Filters that parse to null are dropped, and the map is not cleared between
                // parseJSON calls.
                if (value != null) {
                    targetFilterMap.put(names.getString(i), value);
                }
            }
        }
        if (jo.has("target_sort")) {
            JSONObject sjo = jo.getJSONObject("target_sort");
            targetSort = new NameObject(sjo.getString("name"), sjo.getInt("type"));
        }
    }

    public BIDimension[] getDimensions() {
        return dimensions;
    }

    public BISumaryTarget[] getTargets() {
        return targets;
    }

    /**
     * 联动，没有时为null
     */
    public BITargetBind getTargetBind() {
        return targetBind;
    }

    public Map<String, NumberFilterValue> getTargetFilterMap() {
        return targetFilterMap;
    }

    public boolean useTargetSort() {
        return targetSort != null;
    }

    public NameObject getTargetSort() {
        return targetSort;
    }

    @Override
    public void setPage(int page) {
        this.page = page;
    }

    /**
     * @param column true为列(横向)维度，false为行维度
     */
    public abstract BIDimension[] getUsedDimensions(boolean column);

    /**
     * 显示的指标
     */
    public abstract BISumaryTarget[] getUsedTargets();

    /**
     * Keys are created fresh on every call and cover only the shown targets, in shown order.
     */
    public TargetGettingKey[] getTargetsKey() {
        BISumaryTarget[] used = getUsedTargets();
        TargetGettingKey[] keys = new TargetGettingKey[used.length];
        for (int i = 0; i < used.length; i++) {
            keys[i] = new TargetGettingKey(used[i].createSumaryKey(), used[i].getName());
        }
        return keys;
    }

    /**
     * 有过滤去掉了结果时，汇总值要按留下的结果重新计算(所以要展开全部节点)
     */
    public boolean needSumary() {
        // A target filter alone forces recomputed totals; otherwise any dimension filter does.
        // Sorting never does.
        if (!targetFilterMap.isEmpty()) {
            return true;
        }
        for (int i = 0; i < dimensions.length; i++) {
            if (dimensions[i].hasFilter()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 过滤或按指标排序时，分页前要先算出全部结果
     */
    public boolean needPreCalculateAll() {
        return needPreCalculateAll(dimensions);
    }

    /**
     * One flag per dimension array in the complex data, each judged like needPreCalculateAll; a
     * target sort or a target filter makes every flag true.
     */
    public boolean[] needComplexPreCalculateAll(BIComplexExecutData data) {
        boolean[] result = new boolean[data.getDimensionArrayLength()];
        for (int i = 0; i < result.length; i++) {
            result[i] = needPreCalculateAll(data.getDimensionArray(i));
        }
        return result;
    }

    private boolean needPreCalculateAll(BIDimension[] dims) {
        if (useTargetSort() || !targetFilterMap.isEmpty()) {
            return true;
        }
        for (int i = 0; i < dims.length; i++) {
            // Null entries are skipped, and a filter or a sort by target on any dimension forces
            // full calculation. For example, with no target sort and no target filters, a single
            // dimension sorted by a target still gives true.
            if (dims[i] != null && (dims[i].hasFilter() || dims[i].getSortTarget() != null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 查询时要用到的关联：维度字段到指标所在表的路径，过滤控件字段到指标所在表的路径
     */
    @Override
    public void calculateUsedRelations(Set<ColumnFieldKey> set, Set<BITableField> tfs) {
        for (int i = 0; i < targets.length; i++) {
            // Only dimension targets that have a summary take part; other targets add no
            // relations.
            if (!(targets[i] instanceof BIDimensionTarget) || ((BIDimensionTarget) targets[i]).getSumary() == null) {
                continue;
            }
            BIDimensionTarget target = (BIDimensionTarget) targets[i];
            BITableKey table = target.getSumary().createKey();
            for (int j = 0; j < dimensions.length; j++) {
                if (dimensions[j].getColumn() != null) {
                    ColumnKey ck = target.createColumnKey(dimensions[j]);
                    // Each dimension with a column adds the path from its column to the target's
                    // summary table.
                    addUsedRelations(set, ck, ck.getRelationList(table));
                }
            }
            for (BITableField field : tfs) {
                BITableRelation[][] paths = CubeEngineUtils.getRelationPathsBetween(table, field.createKey());
                if (paths != null) {
                    // Only the first of the possible paths between the target table and the
                    // field's table is kept; with no path, nothing is added.
                    addUsedRelations(set, field, paths[0]);
                }
            }
        }
    }

    private static void addUsedRelations(Set<ColumnFieldKey> set, BIAbstractFieldDefine field, BITableRelation[] relations) {
        // A null or empty path adds no key.
        if (relations != null && relations.length > 0) {
            set.add(new ColumnFieldKey(field, relations));
        }
    }

    @Override
    public boolean isFreeze() {
        // Summary widgets report no freeze here; TableWidget overrides this with its setting.
        return false;
    }
}
