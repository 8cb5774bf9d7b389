/*
 * Holds the layout and drill settings shared by BI widgets and turns them into a workbook with one
 * sheet and one block. parseJSON fills the bounds rectangle, the name and the mobile flag, then
 * turns the drill-target and self-drill entries into Filter4Drill records. Those records are kept
 * in a list and in a map keyed by target id. createWorkBook later reads the rectangle and the
 * name, so it uses whatever parseJSON or setWidgetName set before it; the rectangle is zero-size
 * until then. Subclasses supply the concrete block through createBIBlock.
 */
package com.fr.bi.report.widget;

import com.fr.bi.cube.engine.store.filter.FilterDimensionForDrill;
import com.fr.bi.cube.engine.store.filter.FilterTargetForDrill;
import com.fr.bi.main.impl.BIWorkBook;
import com.fr.bi.report.poly.BIPolyWorkSheet;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.main.impl.WorkBook;
import com.fr.report.poly.TemplateBlock;
import com.fr.stable.CodeUtils;
import com.fr.stable.unit.UnitRectangle;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BIAbstractWidget implements BIWidget {
    private String blockName;
    /**
     * Pixel bounds from the "bounds" JSON; each parseJSON call fully overwrites them.
     */
    private Rectangle rect = new Rectangle();
    private boolean isMobile = false;
    private List<Filter4Drill> filter4DrillList = new ArrayList<Filter4Drill>();
    /**
     * Keyed by target id, taken from the key names of the "self_drill" object; each list keeps the
     * entry order of that id's JSON array.
     */
    private Map<String, List<Filter4Drill>> filter4SelfDrillList = new HashMap<String, List<Filter4Drill>>();

    /**
     * Returns null, not an empty list, for a target id that had no self-drill entry.
     */
    public List<Filter4Drill> getFilter4SelfDrillList(String targetId) {
        if (filter4SelfDrillList.containsKey(targetId)) {
            return filter4SelfDrillList.get(targetId);
        }
        return null;
    }

    /**
     * Flattens every target's list into a new list. Targets follow HashMap iteration order, which
     * is unspecified, while entries within one target stay in array order.
     */
    public List<Filter4Drill> getFilter4SelfDrillList() {
        List<Filter4Drill> res = new ArrayList<Filter4Drill>();
        for (Map.Entry<String, List<Filter4Drill>> entry : filter4SelfDrillList.entrySet()) {
            List<Filter4Drill> list = entry.getValue();
            for (int i = 0; i < list.size(); i++) {
                res.add(list.get(i));
            }
        }

        return res;
    }

    /**
     * Returns the live list, so changes made by callers show up here, and the next parse that has
     * "drill_target" clears it.
     */
    public List<Filter4Drill> getFilter4DrillList() {
        return this.filter4DrillList;
    }

    /**
     * The width lands in x and the height in y of the returned point.
     */
    public Point getWidgetWidthAndHeight() {
        return new Point(rect.width, rect.height);
    }

    /**
     * 获得模板块的bounds，按96 dpi换算
     */
    private UnitRectangle getBlockBounds() {
        return new UnitRectangle(rect, 96);
    }

    /**
     * Each section is replaced only when its key is present, so a JSON without "drill_target" or
     * "self_drill" leaves the records parsed earlier untouched.
     */
    private void parseJSON4Drill(JSONObject jo) throws Exception {

        //解析钻取目标的Filter4Drill
        if (jo.has("drill_target")) {
            filter4DrillList.clear();
            JSONArray jary = jo.getJSONArray("drill_target");
            String curTargetName = "";
            String widgetName = "";
            String targetName = "";
            boolean isCalTarget = false;
            FilterDimensionForDrill filter4Drill = null;
            JSONObject filterJson = null;

            for (int i = 0; i < jary.length(); i++) {
                curTargetName = "";
                widgetName = "";
                targetName = "";
                isCalTarget = false;
                filter4Drill = null;
                filterJson = jary.getJSONObject(i);
                // An array-valued "widget_value" gives a dimension filter and any other value
                // gives a target filter. Without the key the record's filter stays null, missing
                // text fields stay empty strings, and the flag stays false.
                if (filterJson.has("widget_value")) {
                    if (filterJson.get("widget_value") instanceof JSONArray) {
                        filter4Drill = new FilterDimensionForDrill();
                    } else {
                        filter4Drill = new FilterTargetForDrill();
                    }

                    filter4Drill.parseJSON(filterJson);
                }

                if (filterJson.has("cur_target_name")) {
                    curTargetName = filterJson.getString("cur_target_name");
                }
                if (filterJson.has("widget_name")) {
                    widgetName = filterJson.getString("widget_name");
                }
                if (filterJson.has("target_name")) {
                    targetName = filterJson.getString("target_name");
                }
                if (filterJson.has("is_cal_target")) {
                    isCalTarget = filterJson.getBoolean("is_cal_target");
                }

                filter4DrillList.add(new Filter4Drill(filter4Drill, curTargetName, widgetName, targetName, isCalTarget));
            }
        }

        //解析自身钻取的Filter4Drill
        if (jo.has("self_drill")) {
            filter4SelfDrillList.clear();
            JSONObject selfDrillObj = jo.getJSONObject("self_drill");
            JSONArray names = selfDrillObj.names();
            // The null check ends the loop when names() yields no array, which leaves the map
            // empty after the clear.
            for (int i = 0; names != null && i < names.length(); i++) {
                String targetId = names.getString(i);
                JSONArray jary = selfDrillObj.getJSONArray(targetId);
                List<Filter4Drill> infoList = new ArrayList<Filter4Drill>();
                String curTargetName = "";
                String widgetName = "";
                String targetName = "";
                boolean isCalTarget = false;
                FilterDimensionForDrill filter4Drill = null;
                JSONObject filterJson = null;

                for (int ii = 0; ii < jary.length(); ii++) {
                    curTargetName = "";
                    widgetName = "";
                    targetName = "";
                    isCalTarget = false;
                    filter4Drill = null;
                    filterJson = jary.getJSONObject(ii);
                    // Follows the same rules as the drill_target loop, so both sections build
                    // records the same way.
                    if (filterJson.has("widget_value")) {
                        if (filterJson.get("widget_value") instanceof JSONArray) {
                            filter4Drill = new FilterDimensionForDrill();
                        } else {
                            filter4Drill = new FilterTargetForDrill();
                        }

                        filter4Drill.parseJSON(filterJson);
                    }

                    if (filterJson.has("cur_target_name")) {
                        curTargetName = filterJson.getString("cur_target_name");
                    }
                    if (filterJson.has("widget_name")) {
                        widgetName = filterJson.getString("widget_name");
                    }
                    if (filterJson.has("target_name")) {
                        targetName = filterJson.getString("target_name");
                    }
                    if (filterJson.has("is_cal_target")) {
                        isCalTarget = filterJson.getBoolean("is_cal_target");
                    }

                    infoList.add(new Filter4Drill(filter4Drill, curTargetName, widgetName, targetName, isCalTarget));
                }
                filter4SelfDrillList.put(targetId, infoList);
            }
        }

    }

    public void parseJSON(JSONObject jo, long userId) throws Exception {
        // A missing "bounds" sets the rectangle to 0,0,0,0 rather than keeping the old bounds. A
        // present "bounds" object must carry all four of x, y, w and h, or getInt throws before
        // the rectangle changes.
        int x = 0, y = 0, w = 0, h = 0;
        if (jo.has("bounds")) {
            JSONObject bounds = jo.getJSONObject("bounds");
            x = bounds.getInt("x");
            y = bounds.getInt("y");
            w = bounds.getInt("w");
            h = bounds.getInt("h");
        }
        rect.setBounds(x, y, w, h);
        // The name and the mobile flag keep their previous values when their keys are absent.
        if (jo.has("name")) {
            blockName = jo.getString("name");
        }
        if (jo.has("isMobile")) {
            this.isMobile = jo.getBoolean("isMobile");
        }
        // Drill parsing runs last, so an exception there leaves the bounds, name and flag already
        // updated.
        parseJSON4Drill(jo);
    }

    public boolean isMobile() {
        return this.isMobile;
    }

    public String getWidgetName() {
        return blockName;
    }

    @Override
    public void setWidgetName(String name) {
        this.blockName = name;
    }

    /**
     * Builds a fresh workbook whose single BIPolyWorkSheet holds the one block made by
     * createTemplateBlock.
     */
    public WorkBook createWorkBook(String dsName) {
        WorkBook wb = new BIWorkBook();
        BIPolyWorkSheet ws = new BIPolyWorkSheet();
        ws.addBlock(createTemplateBlock(dsName));
        wb.addReport(ws);
        return wb;
    }

    protected TemplateBlock createTemplateBlock(String dsName) {
        TemplateBlock block = createBIBlock(dsName);
        // The name is stored after passing through CodeUtils.passwordEncode, not as the raw widget
        // name.
        block.setBlockName(CodeUtils.passwordEncode(blockName));
        // 默认记住大小了，不需要计算大小
        block.getBlockAttr().setFreezeHeight(true);
        block.getBlockAttr().setFreezeWidth(true);
        // The bounds come from rect converted at 96 dpi, so whatever parseJSON set in pixels fixes
        // the block's frozen size.
        block.setBounds(getBlockBounds());
        return block;
    }

    protected abstract TemplateBlock createBIBlock(String dsName);

    /**
     * Both this and setPage are empty defaults that subclasses may override.
     */
    public void setSelectedSwitchable(String switchId) {

    }

    public void setPage(int page) {

    }

    /**
     * Accepts any widget by default.
     */
    public boolean checkDetailIndex(BIWidget widget) {
        return true;
    }

    /**
     * A non-static inner record whose constructor is private, so only this widget creates
     * instances, one per drill JSON entry.
     */
    public class Filter4Drill {
        public FilterDimensionForDrill filter4Drill;
        /**
         * Holds the "cur_target_name" value.
         */
        public String calTargetName;
        public String widgetName;
        public String targetName;
        public boolean isCalTarget = false;

        private Filter4Drill(FilterDimensionForDrill filter4Drill, String calTargetName
                , String widgetName, String targetName, boolean isCalTarget) {
            this.filter4Drill = filter4Drill;
            this.calTargetName = calTargetName;
            this.widgetName = widgetName;
            this.targetName = targetName;
            this.isCalTarget = isCalTarget;
        }

    }

}
