/*
 * Numeric dimension whose optional NumberGroup controls how values are bucketed in cube keys.
 * parseJSON adds the group from JSON to the base fields. Both key-building methods resolve the
 * column, either the given replacement or the dimension's own, and wrap its key in a
 * NumberColumnKey with the sort type and a group. When the group is set to auto and a replacement
 * column is passed, a fresh group is computed from that column's max and min in the cube index
 * instead of reusing the stored one, so the buckets follow the replacement column's range.
 */
package com.fr.bi.report.data.dimension;

import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.store.NumberColumnKey;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.report.data.group.NumberGroup;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;

/**
 * Number dimension
 * <p/>
 */
public class BINumberDimension extends BIDimension {

    /**
     * Null means no grouping. It is set from the "group" JSON object or through setGroup.
     */
    private NumberGroup group;

    public BINumberDimension() {
        super();
    }

    @Override
    public void parseJSON(JSONObject jo, long userId) throws Exception {
        super.parseJSON(jo, userId);
        if (jo.has("group")) {
            group = new NumberGroup();
            group.parseJSON(jo.getJSONObject("group"));
        }
    }


    @Override
    public ColumnKey createColumnKey(BIDataColumn convertColumn) {
        BIDataColumn actualColumn = null;
        if (convertColumn == null) {
            actualColumn = column;
        } else {
            actualColumn = convertColumn;
        }
        ColumnKey key = actualColumn.createColumnKey();
        NumberGroup actualGroup = null;
        // Auto grouping is recomputed only for a passed-in column; with a null argument, the
        // stored group is used as parsed. Each recomputation looks up the table index and reads
        // max and min.
        if (this.group != null && this.group.isAutoGroup() && convertColumn != null) {
            actualGroup = new NumberGroup();
            actualGroup.createGroup(CubeIndexManager.getInstance().getTableIndex(actualColumn).getMaxValue(actualColumn.createColumnKey()),
                    CubeIndexManager.getInstance().getTableIndex(actualColumn).getMinValue(actualColumn.createColumnKey()));
        } else {
            actualGroup = this.group;
        }
        NumberColumnKey columnKey = new NumberColumnKey(key, this.getSortType(), actualGroup);
        columnKey.setRelationList(actualColumn.getRelationList());
        return columnKey;
    }

    /**
     * Same column resolution and auto-group logic as createColumnKey, building an identical key.
     */
    @Override
    public ColumnKey createGeneratingColumnKey(BIDataColumn convertColumn) {
        BIDataColumn actualColumn = null;
        if (convertColumn == null) {
            actualColumn = column;
        } else {
            actualColumn = convertColumn;
        }
        ColumnKey key = actualColumn.createColumnKey();
        NumberGroup actualGroup = null;
        if (this.group != null && this.group.isAutoGroup() && convertColumn != null) {
            actualGroup = new NumberGroup();
            actualGroup.createGroup(CubeIndexManager.getInstance().getTableIndex(actualColumn).getMaxValue(actualColumn.createColumnKey()),
                    CubeIndexManager.getInstance().getTableIndex(actualColumn).getMinValue(actualColumn.createColumnKey()));
        } else {
            actualGroup = this.group;
        }
        NumberColumnKey columnKey = new NumberColumnKey(key, this.getSortType(), actualGroup);
        columnKey.setRelationList(actualColumn.getRelationList());
        return columnKey;
    }

    public NumberGroup getGroup() {
        return group;
    }

    @Override
    public void setGroup(Object group) {
        // Null clears the group, then returns at the type check; any other non-NumberGroup value
        // leaves it unchanged.
        if (group == null) {
            this.group = null;
        }
        if (!(group instanceof NumberGroup))
            return;
        this.group = (NumberGroup) group;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BINumberDimension)) return false;
        if (!super.equals(o)) return false;

        BINumberDimension that = (BINumberDimension) o;

        // ComparatorUtils compares the groups, and both being null counts as equal.
        if (group != null ? !ComparatorUtils.equals(group, that.group) : that.group != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (group != null ? group.hashCode() : 0);
        return result;
    }


}
