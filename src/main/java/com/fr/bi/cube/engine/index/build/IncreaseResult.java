/*
 * Collects an incremental load's changes: row positions in rowIndexes, row lists keyed by
 * position, and unkeyed row lists. TableIncreaseIndexLoader reads all three when rebuilding index
 * state.
 */
package com.fr.bi.cube.engine.index.build;

import com.fr.bi.constant.BIBaseConstant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class IncreaseResult {
    /**
     * Read by TableIncreaseIndexLoader as deleted row positions that may be reused; the set drops
     * duplicate positions.
     */
    private HashSet<Integer> rowIndexes = new HashSet<Integer>();
    /**
     * Ascending order on the key, so iterating keySet gives row positions from smallest to
     * largest; putEntry with an existing position replaces the earlier list.
     */
    private Map keyedEntries = new TreeMap<Integer, IndexedRowList>(BIBaseConstant.COMPARATOR.COMPARABLE.ASC);
    /**
     * Kept in the order addEntry was called; duplicates are allowed.
     */
    private List<IndexedRowList> entryList = new ArrayList<IndexedRowList>();

    public void addRowIndex(int i){
        rowIndexes.add(i);
    }

    public void putEntry(int i, IndexedRowList indexedRowList){
        keyedEntries.put(i, indexedRowList);
    }

    public void addEntry(IndexedRowList indexedRowList){
        entryList.add(indexedRowList);
    }

    public HashSet<Integer> getRowIndexes() {
        return rowIndexes;
    }

    public List<IndexedRowList> getEntries() {
        return entryList;
    }

    public Map getKeyedEntries() {
        return keyedEntries;
    }
}
