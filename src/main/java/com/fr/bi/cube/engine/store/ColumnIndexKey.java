/*
 * Names a column by a fixed position. getColumnIndex returns that position whatever table is
 * passed, and the position joins hashing and equality, so keys for columns 2 and 3 differ.
 */
package com.fr.bi.cube.engine.store;

import com.fr.bi.cube.engine.index.build.CubeTable;

/**
 * Key of a column known by its position in the table.
 */
public class ColumnIndexKey extends ColumnKey {

    private static final long serialVersionUID = -3542280160447353092L;

    private int columnIndex;

    public ColumnIndexKey(int columnIndex) {
        super((ColumnKey) null);
        this.columnIndex = columnIndex;
    }

    @Override
    public int getColumnIndex(CubeTable ti) {
        return columnIndex;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + columnIndex;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && columnIndex == ((ColumnIndexKey) obj).columnIndex;
    }
}
