/*
 * Supplies the int reader and ascending comparator SortNIOReadList needs; the int count widens to
 * the superclass's long, and size() narrows it back.
 */
package com.fr.bi.cube.engine.index;

import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.newio.NIOReader;
import com.fr.bi.cube.engine.newio.read.IntNIOReader;

import java.io.File;
import java.util.Comparator;

/**
 * Ascending distinct Integer values of a group file.
 */
public class SortNIOReadIntList extends SortNIOReadList<Integer> {

    private File file;

    public SortNIOReadIntList(File file, int count) {
        super(count);
        this.file = file;
    }

    @Override
    protected NIOReader<Integer> createReader() {
        // Called on the first get, and again on the first get after clear.
        return new IntNIOReader(file);
    }

    @Override
    protected Comparator getComparator() {
        return BIBaseConstant.COMPARATOR.COMPARABLE.ASC;
    }
}
