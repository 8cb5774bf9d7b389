/*
 * Treats a text cube column as a detail-table field, and is the parent of the date column.
 * parseJSON reads the column, the sort type and an optional DetailStringGroup. Cell values come
 * from the cube by row position and are renamed by the group when one is set.
 * createGroupValueMapGetter loads the column's value index along the relation path to a given
 * table, may regroup it, and attaches the index of null rows.
 */
package com.fr.bi.report.data.detailtarget;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.collection.CubeCollectionGetter;
import com.fr.bi.cube.engine.index.collection.CubeIndexGetter;
import com.fr.bi.cube.engine.index.collection.CubeTreeMap;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.group.DetailStringGroup;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;
import com.fr.script.Calculator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

public class BIStringDetailTarget extends BIDimensionDetailTarget implements BIDetailTarget {
    /**
     * Shared with the date subclass, which reads it together with sortType for its grouping,
     * sorting and equality.
     */
    protected BIDataColumn column;
    /**
     * Defaults to 3; only 0 and 1 map to a comparator.
     */
    public int sortType = 3;
    private DetailStringGroup group;

    @Override
    public void parseJSON(JSONObject jo, long userId) throws Exception {
        super.parseJSON(jo, userId);
        if (jo.has("statistics_element")) {
            this.column = new BIDataColumn();
            this.column.parseJSON(jo.getJSONObject("statistics_element"));
        }
        if (jo.has("sort")) {
            this.sortType = jo.getInt("sort");
        }
        // A group entry that is not a JSON object is ignored and leaves group null.
        if (jo.has("group") && (jo.get("group") instanceof JSONObject)) {
            JSONObject groups = jo.getJSONObject("group");
            group = new DetailStringGroup();
            group.parseJSON(groups);
        }
    }

    @Override
    public boolean useGroup() {
        // Group types 2 and 3 count as grouping, but only type 3 changes the index built in
        // createGroupValueMapGetter.
        return (group != null && (group.getType() == 3 || group.getType() == 2));
    }

    @Override
    public ColumnKey createSumaryKey() {
        return column.createColumnKey();
    }

    @Override
    public Object createDetailValue(ColumnKey ck, Integer p, Map<String, Object> row, Calculator c) {

        // A null or negative position, or a null cell, gives null; otherwise the cell's string
        // form is mapped to its group name when a group exists.
        if (p != null && p > -1) {
            //维度为一般的列
            CubeTable table = CubeIndexManager.getInstance().getTableIndex(ck);
            int index = ck.getColumnIndex(table);
            Object value = table.getRow(index, p);
            if (value == null) {
                return null;
            }
            if (group == null) {
                return value;
            }
            return group.getGroupName(value.toString());
        }
        return null;
    }

    @Override
    public void calculateUsedRelations(Set<ColumnFieldKey> set) {
        BITableRelation[] relations = column.getRelationList();
        // Records the column only when its relation list is non-empty.
        if (relations != null && relations.length > 0) {
            set.add(new ColumnFieldKey(column, relations));
        }
    }

    @Override
    public int getSortType() {
        return sortType;
    }

    @Override
    public Comparator createCompactor() {
        switch (sortType) {
            case 0:
                // Both directions use the same string comparator family that orders the grouped
                // tree map below.
                return BIBaseConstant.COMPARATOR.STRING.ASC_STRING_CC;
            case 1:
                return BIBaseConstant.COMPARATOR.STRING.DESC_STRING_CC;
            default:
                return null;
        }
    }

    @Override
    public BITableKey getTable() {
        return new BITableKey(column);
    }

    @Override
    public boolean isCalculateTarget() {
        return false;
    }

    @Override
    public void createViewDimentions(ArrayList<String> dimsList, BIDetailTarget[] allDims) {
        // Adds this column's name only once; a plain column references no other columns.
        if (!dimsList.contains(getName())) {
            dimsList.add(getName());
        }
    }

    @Override
    public void clearGroup() {
        group = null;
    }

    @Override
    public boolean isReady4Calculate(Map<String, Object> gv) {
        return true;
    }

    @Override
    public Object createShowValue(Map<String, Object> row) {
        return row.get(getName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BIStringDetailTarget)) return false;

        BIStringDetailTarget that = (BIStringDetailTarget) o;

        if (sortType != that.sortType) return false;
        if (column != null ? !ComparatorUtils.equals(column, that.column) : that.column != null)
            return false;
        if (group != null ? !ComparatorUtils.equals(group, that.group) : that.group != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = column != null ? column.hashCode() : 0;
        result = 31 * result + sortType;
        result = 31 * result + (group != null ? group.hashCode() : 0);
        return result;
    }

    @Override
    public CubeIndexGetter createGroupValueMapGetter(BITableKey key) {
        ColumnKey ck = column.createColumnKey();
        CubeTable table = CubeIndexManager.getInstance().getTableIndex(ck);
        // Base value index for the column along the relation path toward key.
        CubeIndexGetter getter = (CubeIndexGetter) table.loadGroup(ck, ck.getRelationList(key));
        // Only a type-3 group that is not a null group regroups; every other case keeps the plain
        // index.
        if (group != null && !group.isNullGroup() && group.getType() == 3) {
            CubeCollectionGetter collectionGetter = group.createGroupedMap(getter);
            // Copying the entries into a tree map sorted by the ascending string comparator makes
            // iteration follow ascending group-name order.
            CubeTreeMap<Object, GroupValueIndex> treeMap = new CubeTreeMap(BIBaseConstant.COMPARATOR.STRING.ASC_STRING_CC);
            Set<Map.Entry<Object, GroupValueIndex>> entrySet = collectionGetter.entrySet();
            for (Map.Entry<Object, GroupValueIndex> entry : entrySet) {
                treeMap.put(entry.getKey(), entry.getValue());
            }
            getter = treeMap;
        }
        // In both branches the rows with a null value are attached, so they stay reachable
        // alongside the grouped values.
        return new CubeIndexGetterWithNullValue(getter,
                table.getNullIndex(ck.getRelationList(key), ck
                        .getColumnIndex(table)));
    }

}
