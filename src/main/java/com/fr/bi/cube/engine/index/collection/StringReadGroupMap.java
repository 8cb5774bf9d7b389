package com.fr.bi.cube.engine.index.collection;

import com.fr.bi.cube.engine.filecache.GroupValueIndexReader;
import com.fr.bi.cube.engine.index.SortNIOReadStringList;

/**
 * Group indexes of a string column by value, in pinyin order.
 */
public class StringReadGroupMap extends AbstractReadGroupMap<String> {

    public StringReadGroupMap(SortNIOReadStringList keys, GroupValueIndexReader indexs) {
        super(keys, indexs);
    }

    @Override
    public String[] createKey(int size) {
        return new String[size];
    }
}
