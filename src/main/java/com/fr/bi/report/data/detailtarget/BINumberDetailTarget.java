/*
 * Treats a numeric cube column as a detail-table field. parseJSON reads the column, the sort type
 * and an optional DetailNumberGroup. Cell values are read by row position and, when a group is
 * set, replaced by the group's name. createGroupValueMapGetter returns either the column's own
 * value index with its null rows attached or, for an active group, a map the group builds. The
 * styled-filter parent supplies the optional filter.
 */
package com.fr.bi.report.data.detailtarget;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.collection.CubeIndexGetter;
import com.fr.bi.cube.engine.index.collection.CubeTreeMap;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.store.ColumnNameKey;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.group.DetailNumberGroup;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;
import com.fr.script.Calculator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

public class BINumberDetailTarget extends BIDimensionDetailStyleTarget implements BIDetailTarget {
    private BIDataColumn column;
    /**
     * Defaults to 3; createCompactor maps only 0 (ascending) and 1 (descending) to a comparator,
     * so 3 means no comparator.
     */
    private int sortType = 3;
    private DetailNumberGroup group;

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
        if (jo.has("group")) {
            group = new DetailNumberGroup();
            group.parseJSON(jo.getJSONObject("group"));
        }
    }

    @Override
    public ColumnKey createSumaryKey() {
        return column.createColumnKey();
    }

    @Override
    public boolean useGroup() {
        // Only group types 1 and 2 count as grouping, yet a group of any type still renames cell
        // values in createDetailValue.
        return (group != null && (group.getGroupType() == 1 || group.getGroupType() == 2));
    }

    @Override
    public Object createDetailValue(ColumnKey ck, Integer p, Map<String, Object> row, Calculator c) {
        // A null or negative row position gives null, and so does a null cell.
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
            // The cell is cast to Double, so the column must hold Double values when a group is
            // set.
            return group.getGroupName((Double) value);
        }
        return null;
    }

    @Override
    public void calculateUsedRelations(Set<ColumnFieldKey> set) {
        BITableRelation[] relations = column.getRelationList();
        // A column with a null or empty relation list adds nothing to the set.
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
                return BIBaseConstant.COMPARATOR.COMPARABLE.ASC;
            case 1:
                return BIBaseConstant.COMPARATOR.COMPARABLE.DESC;
            default:
                return null;
        }
    }

    @Override
    public void clearGroup() {
        group = null;
    }

    @Override
    public CubeIndexGetter createGroupValueMapGetter(BITableKey key) {
        ColumnKey columnKey = column.createColumnKey();
        CubeTable table = CubeIndexManager.getInstance().getTableIndex(columnKey);
        // The null-row index is computed first but is attached only in the ungrouped branch.
        GroupValueIndex nullGVI = table.getNullIndex(columnKey.getRelationList(key), columnKey.getColumnIndex(table));
        if (group == null || group.isNullGroup()) {
            // Ungrouped, or a group marked as null: load the plain value index by field name and
            // attach the rows whose value is null.
            CubeIndexGetter getter = (CubeIndexGetter) table.loadGroup(new ColumnNameKey(column.getFieldName()), columnKey.getRelationList(key));
            return new CubeIndexGetterWithNullValue(getter, nullGVI);
        } else {
            // Grouped: the group builds its own map from the column index found by field name, and
            // no null-row wrapper is added.
            return (CubeTreeMap) group.createGroupedMap(columnKey.getRelationList(key), table.getColumnIndex(column.getFieldName()), table, 0);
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
        // Adds this column's name only once; a name already in the list is skipped.
        if (!dimsList.contains(getName())) {
            dimsList.add(getName());
        }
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
        if (!(o instanceof BINumberDetailTarget)) return false;

        BINumberDetailTarget that = (BINumberDetailTarget) o;

        // Compares sort type, column and group, the same three fields that hashCode combines.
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
}
