package com.fr.bi.cube.engine.index.collection;

import com.fr.bi.cube.engine.filecache.GroupValueIndexReader;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.SortNIOReadIntList;

/**
 * Group indexes of one part of a date column (year, quarter, month, day), ascending. Linked maps
 * share the key list of the map they were made from.
 */
public class IntReadGroupMap extends AbstractReadGroupMap<Integer> {

    public IntReadGroupMap(SortNIOReadIntList keys, GroupValueIndexReader indexs) {
        super(keys, indexs);
    }

    public SortNIOReadIntList getKeyList() {
        return (SortNIOReadIntList) keys;
    }

    @Override
    public Integer[] createKey(int size) {
        return new Integer[size];
    }

    /**
     * Also takes single keys, as get(year).
     */
    @Override
    public GroupValueIndex[] get(Integer... ks) {
        return super.get(ks);
    }
}
