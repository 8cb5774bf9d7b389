/*
 * Treats a date column as a detail-table field: it reads raw date cells from the cube, builds
 * indexes grouped by a date granularity, and formats dates for display. The integer group, parsed
 * from JSON, selects that granularity. The value 0 means ungrouped, and clearGroup restores it.
 * The column and sort type come from the string-field parent, whose parsing runs first. The
 * parent's string grouping is not applied to date cells by these overrides.
 */
package com.fr.bi.report.data.detailtarget;

import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.collection.CubeIndexGetter;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.store.DateColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.json.JSONObject;
import com.fr.script.Calculator;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

public class BIDateDetailTarget extends BIStringDetailTarget {

    /**
     * Granularity code: 0 is ungrouped and shows year-month-day, 1 year, 2 quarter, 3 month, 4
     * weekday, and any other value shows the full date and time.
     */
    private int group = 0;

    @Override
    public void parseJSON(JSONObject jo, long userId) throws Exception {
        // Runs first so that the column, sort type and any filter are parsed before the date
        // group.
        super.parseJSON(jo, userId);
        if (jo.has("group")) {
            this.group = jo.getInt("group");
        }
    }

    @Override
    public Object createDetailValue(ColumnKey ck, Integer p, Map<String, Object> row, Calculator c) {

        // A null or negative row position yields null; otherwise the raw cell is read through
        // getRowValue and is not mapped through any string group.
        if (p != null && p > -1) {
            //日期类型作为维度的情况
            CubeTable table = CubeIndexManager.getInstance().getTableIndex(ck);
            int index = ck.getColumnIndex(table);
            return table.getRowValue(index, p);
        }
        return null;
    }

    @Override
    public boolean useGroup() {
        return group != 0;
    }

    @Override
    public void clearGroup() {
        group = 0;
    }

    @Override
    public Comparator createCompactor() {

        // Dates sort with the plain comparable comparators rather than the parent's string ones;
        // the default sort type 3, or anything other than 0 and 1, returns null.
        switch (sortType) {
            case 0:
                return BIBaseConstant.COMPARATOR.COMPARABLE.ASC;
            case 1:
                return BIBaseConstant.COMPARATOR.COMPARABLE.DESC;
            default:
                return null;
        }
    }

    @Override
    public CubeIndexGetter createGroupValueMapGetter(BITableKey key) {
//        时间分组
        DateColumnKey columnKey = new DateColumnKey(column.createColumnKey(), this.group, 0);
        CubeTable table = CubeIndexManager.getInstance().getTableIndex(columnKey);
        CubeIndexGetter getter = (CubeIndexGetter) table.loadGroup(columnKey, columnKey.getRelationList(key));
        return new CubeIndexGetterWithNullValue(getter,
                table.getNullIndex(columnKey.getRelationList(key), columnKey.getColumnIndex(table)));
    }

    @Override
    public Object createShowValue(Map<String, Object> row) {

        Date v = (Date) row.get(this.getName());
        if (v == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(v);
        switch (this.group) {
            case 0:
                return c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月"
                        + c.get(Calendar.DAY_OF_MONTH) + "日";
            case 1:
                return c.get(Calendar.YEAR) + "年";
            case 2:
                // Calendar months are zero-based, so May gives 4/3+1 = 2, the second quarter.
                int month = c.get(Calendar.MONTH);
                return "第" + (month / 3 + 1) + "季度";
            case 3:
                month = c.get(Calendar.MONTH);
                return month + 1 + "月份";
            case 4:
                // DAY_OF_WEEK counts from Sunday as 1, and CubeEngineUtils turns it into the
                // weekday label.
                int day = c.get(Calendar.DAY_OF_WEEK);
                return "星期" + CubeEngineUtils.toChineseWeekday(day);
            default:
                return c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月"
                        + c.get(Calendar.DAY_OF_MONTH) + "日 " + c.get(Calendar.HOUR_OF_DAY)
                        + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);

        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BIDateDetailTarget)) return false;

        BIDateDetailTarget that = (BIDateDetailTarget) o;

        if (group != that.group) return false;
        if (sortType != that.sortType) return false;
        if (column != null ? !column.equals(that.column) : that.column != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = group;
        result = 31 * result + sortType;
        result = 31 * result + (column != null ? column.hashCode() : 0);
        return result;
    }
}
