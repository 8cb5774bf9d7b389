/*
 * Key describing how a group of detail rows is sorted. It combines a group value index, a table
 * key, an optional grouping target and an insertion-ordered map from column name to sort order.
 * equals and hashCode cover all four fields. Map equality ignores insertion order, so two keys
 * holding the same names and orders in different sequence still compare equal. The map can change
 * after construction, so a key must not be changed while it sits in a hash-based collection.
 */
package com.fr.bi.cube.engine.report.detail;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.detailtarget.BIDetailTarget;
import com.fr.general.ComparatorUtils;

import java.util.LinkedHashMap;

public class DetailSortKey {
    /**
     * Keeps names in insertion order; when a group target is given, its name is always the first
     * entry.
     */
    private LinkedHashMap<String, Integer> sortMap = new LinkedHashMap<String, Integer>();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DetailSortKey)) return false;

        DetailSortKey that = (DetailSortKey) o;

        // Each field is compared only when this key's value is non-null; otherwise the other key's
        // field must also be null.
        if (groupTarget != null ? !ComparatorUtils.equals(groupTarget, that.groupTarget) : that.groupTarget != null)
            return false;
        if (gvi != null ? !ComparatorUtils.equals(gvi, that.gvi) : that.gvi != null)
            return false;
        if (sortMap != null ? !ComparatorUtils.equals(sortMap, that.sortMap) : that.sortMap != null)
            return false;
        if (table != null ? !ComparatorUtils.equals(table, that.table) : that.table != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal keys always produce equal hash codes.
        int result = sortMap != null ? sortMap.hashCode() : 0;
        result = 31 * result + (gvi != null ? gvi.hashCode() : 0);
        result = 31 * result + (table != null ? table.hashCode() : 0);
        result = 31 * result + (groupTarget != null ? groupTarget.hashCode() : 0);
        return result;
    }

    private GroupValueIndex gvi;
    private BITableKey table;
    private BIDetailTarget groupTarget;

    public DetailSortKey(GroupValueIndex gvi, BITableKey table, BIDetailTarget groupTarget) {
        this.gvi = gvi;
        this.table = table;
        this.groupTarget = groupTarget;
        // With a group target, its name is entered first with order 0; without one, the map starts
        // empty.
        if (groupTarget != null) {
            putSortDetail(groupTarget.getName(), 0);
        }
    }

    /**
     * Putting a name again replaces its order but keeps its original position in the map, and it
     * changes this key's hash code.
     */
    public void putSortDetail(String name, int order) {
        sortMap.put(name, order);
    }

    /**
     * Returns the live map, so changes made through it also change this key's equality and hash.
     */
    public LinkedHashMap<String, Integer> getSortMap() {
        return sortMap;
    }
}
