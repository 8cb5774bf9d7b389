/*
 * Supplies the double reader and ascending comparator that SortNIOReadList uses to open the group
 * file on the first get and to order indexOf lookups.
 */
package com.fr.bi.cube.engine.index;

import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.newio.NIOReader;
import com.fr.bi.cube.engine.newio.read.DoubleNIOReader;

import java.io.File;
import java.util.Comparator;

/**
 * Ascending distinct Double values of a group file.
 */
public class SortNIOReadDoubleList extends SortNIOReadList<Double> {

    private File file;

    public SortNIOReadDoubleList(File file, long count) {
        super(count);
        this.file = file;
    }

    @Override
    protected NIOReader<Double> createReader() {
        // A new reader on each call; the superclass calls this again on the first get after clear.
        return new DoubleNIOReader(file);
    }

    @Override
    protected Comparator getComparator() {
        return BIBaseConstant.COMPARATOR.COMPARABLE.ASC;
    }
}
