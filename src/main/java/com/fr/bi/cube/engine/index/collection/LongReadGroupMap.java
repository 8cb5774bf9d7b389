package com.fr.bi.cube.engine.index.collection;

import com.fr.bi.cube.engine.filecache.GroupValueIndexReader;
import com.fr.bi.cube.engine.index.SortNIOReadLongList;

/**
 * Group indexes of a column of long values (dates as milliseconds), ascending.
 */
public class LongReadGroupMap extends AbstractReadGroupMap<Long> {

    public LongReadGroupMap(SortNIOReadLongList keys, GroupValueIndexReader indexs) {
        super(keys, indexs);
    }

    @Override
    public Long[] createKey(int size) {
        return new Long[size];
    }
}
