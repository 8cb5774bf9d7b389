package com.fr.bi.cube.engine.index;

import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.filecache.FixedStringReader;
import com.fr.bi.cube.engine.newio.NIOReader;

import java.io.File;
import java.util.Comparator;

/**
 * Distinct strings of a group file in pinyin order, the order the build writes them in.
 */
public class SortNIOReadStringList extends SortNIOReadList<String> {

    private File file;
    private int columnSize;

    public SortNIOReadStringList(File file, long count, int columnSize) {
        super(count);
        this.file = file;
        this.columnSize = columnSize;
    }

    @Override
    protected NIOReader<String> createReader() {
        return new FixedStringReader(file, columnSize);
    }

    @Override
    protected Comparator getComparator() {
        return BIBaseConstant.COMPARATOR.STRING.ASC_STRING_CC;
    }
}
