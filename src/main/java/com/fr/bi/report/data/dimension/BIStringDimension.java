/*
 * String dimension that adds an explicit order list and an optional StringGroup to the base
 * dimension. parseJSON reads the list from "sort.details" and the group from "group". Both
 * key-building methods resolve the column, either the given replacement or the dimension's own,
 * and pass the sort type, list and group into a StringColumnKey along with the column's relation
 * list. getGroupType exposes the group's type code, using 0 when there is no group. equals and
 * hashCode compare the order list element by element.
 */
package com.fr.bi.report.data.dimension;

import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.store.StringColumnKey;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.report.data.group.StringGroup;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.util.Arrays;

/**
 * 字符维度
 * <p/>
 */
public class BIStringDimension extends BIDimension {
    /**
     * Values from the sort "details" array, kept in JSON order. It is null when none were given
     * and is handed as is to StringColumnKey.
     */
    private String[] reg;
    private StringGroup group;

    public BIStringDimension() {
    }

    /**
     * Builds a dimension directly from a name, column and group without JSON, leaving sort type at
     * 0 and the order list null.
     */
    public BIStringDimension(String dimensionName, BIDataColumn column, StringGroup group) {
        this.setName(dimensionName);
        this.column = column;
        this.group = group;
    }

    @Override
    public void parseJSON(JSONObject jo, long userId) throws Exception {
        super.parseJSON(jo, userId);
        // Reads "sort" again after the parent, here only for the "details" list that the base
        // class does not read.
        if (jo.has("sort")) {
            JSONObject js = jo.getJSONObject("sort");
            if (js.has("details")) {
                JSONArray ja = js.getJSONArray("details");
                int len = ja.length();
                reg = new String[len];
                for (int i = 0; i < len; i++) {
                    reg[i] = ja.getString(i);
                }
            }
        }
        if (jo.has("group")) {
            group = new StringGroup();
            group.parseJSON(jo.getJSONObject("group"));
        }
    }

    @Override
    public ColumnKey createColumnKey(BIDataColumn convertColumn) {
        BIDataColumn actualColumn = null;
        // A null argument means use this dimension's own column.
        if (convertColumn == null) {
            actualColumn = column;
        } else {
            actualColumn = convertColumn;
        }
        ColumnKey key = actualColumn.createColumnKey();
        StringColumnKey columnKey = new StringColumnKey(key, this.getSortType(), reg, group);
        columnKey.setRelationList(actualColumn.getRelationList());
        return columnKey;
    }

    @Override
    public ColumnKey createGeneratingColumnKey(BIDataColumn convertColumn) {
        BIDataColumn actualColumn = null;
        if (convertColumn == null) {
            actualColumn = column;
        } else {
            actualColumn = convertColumn;
        }
        ColumnKey key = actualColumn.createColumnKey();
        StringColumnKey columnKey = new StringColumnKey(key, this.getSortType(), reg, group);
        columnKey.setRelationList(actualColumn.getRelationList());
        return columnKey;
    }

    @Override
    public void setGroup(Object group) {
        // Null clears the group, then returns at the type check; any other non-StringGroup value
        // leaves it as is.
        if (group == null) {
            this.group = null;
        }
        if (!(group instanceof StringGroup)) {
            return;
        }
        this.group = (StringGroup) group;
    }

    /**
     * 没有分组时为不分组的类型0
     */
    public int getGroupType() {
        return group == null ? 0 : group.getType();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BIStringDimension)) return false;
        if (!super.equals(o)) return false;

        BIStringDimension that = (BIStringDimension) o;

        if (group != null ? !ComparatorUtils.equals(group, that.group) : that.group != null) return false;
        // Arrays.equals treats two null lists as equal and compares elements in order, so the same
        // values in another order make the dimensions differ.
        if (!Arrays.equals(reg, that.reg)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (reg != null ? Arrays.hashCode(reg) : 0);
        result = 31 * result + (group != null ? group.hashCode() : 0);
        return result;
    }
}
