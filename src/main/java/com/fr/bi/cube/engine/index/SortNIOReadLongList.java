/*
 * Supplies the long reader and ascending comparator SortNIOReadList needs to open the group file
 * lazily and to order indexOf lookups.
 */
package com.fr.bi.cube.engine.index;

import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.newio.NIOReader;
import com.fr.bi.cube.engine.newio.read.LongNIOReader;

import java.io.File;
import java.util.Comparator;

/**
 * Ascending distinct Long values of a group file.
 */
public class SortNIOReadLongList extends SortNIOReadList<Long> {

    private File file;

    public SortNIOReadLongList(File file, int count) {
        super(count);
        this.file = file;
    }

    @Override
    protected NIOReader<Long> createReader() {
        return new LongNIOReader(file);
    }

    @Override
    protected Comparator getComparator() {
        // Must match the order the values were written in, since indexOf compares with it.
        return BIBaseConstant.COMPARATOR.COMPARABLE.ASC;
    }
}
