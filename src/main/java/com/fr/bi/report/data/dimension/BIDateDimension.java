/*
 * Date-typed dimension that reads a sort type and a date group code from JSON and carries that
 * code into every cube key and value rendering. createColumnKey and createGeneratingColumnKey
 * build identical DateColumnKey objects from either the given replacement column or the
 * dimension's own column, copying that column's relation list. toString and toFilterObject pass
 * String values through unchanged and otherwise treat the value as a DateKey formatted by the
 * group code. equals and hashCode also include the group code.
 */
package com.fr.bi.report.data.dimension;

import com.fr.bi.cube.engine.index.base.DateKey;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.store.DateColumnKey;
import com.fr.bi.data.BIDataColumn;
import com.fr.json.JSONObject;

public class BIDateDimension extends BIDimension {

    /**
     * Group code handed to DateColumnKey and DateKey. It defaults to 3, and parseJSON and setGroup
     * fall back to 3 as well.
     */
    private int group = 3;

    public BIDateDimension() {
        super();
    }

    public BIDateDimension(String dimensionName, BIDataColumn column) {
        this.setName(dimensionName);
        this.column = column;
    }

    @Override
    public void parseJSON(JSONObject jo, long userId) throws Exception {
        super.parseJSON(jo, userId);
        if (jo.has("sort")) {
            JSONObject sj = jo.getJSONObject("sort");
            if (sj.has("type")) {
                setSortType(sj.getInt("type"));
            }
        }
        if (jo.has("group")) {
            // An object-valued "group" is not read and resets the code to 3; a number is stored as
            // given.
            if (jo.get("group") instanceof JSONObject) {
                this.group = 3;
            } else {
                this.group = jo.getInt("group");
            }
        }
    }

    public int getGroup() {
        return this.group;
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
        DateColumnKey columnKey = new DateColumnKey(key, group, this.getSortType());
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
        DateColumnKey columnKey = new DateColumnKey(key, group, this.getSortType());
        columnKey.setRelationList(actualColumn.getRelationList());
        return columnKey;
    }

    @Override
    public String toString(Object o) {
        // Values already rendered as text are returned as they are; anything else must be a
        // DateKey or the cast throws.
        if (o instanceof String) {
            return (String) o;
        } else {
            return ((DateKey) o).toString(group);
        }
    }

    @Override
    public Object toFilterObject(Object o) {
        if (o instanceof String) {
            return o;
        } else {
            return ((DateKey) o).toFilterObject(group);
        }
    }

    @Override
    public void setGroup(Object group) {
        // Null sets 3, then returns at the instanceof check below; any other non-Integer value
        // leaves the group unchanged.
        if (group == null) {
            this.group = 3;
        }
        if (!(group instanceof Integer)) {
            return;
        }
        this.group = (Integer) group;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BIDateDimension)) return false;
        if (!super.equals(o)) return false;

        BIDateDimension that = (BIDateDimension) o;

        return group == that.group;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + group;
        return result;
    }
}
