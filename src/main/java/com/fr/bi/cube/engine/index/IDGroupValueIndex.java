/*
 * Index that holds a group's rows as a plain array of row numbers. Intersecting or uniting two of
 * these merges their arrays directly. An intersection with any other kind of index probes that
 * index row by row. Union with other kinds, complement and equality go through an equivalent
 * LargeGroupValueIndex built from the rows, so the results can be of either kind.
 */
package com.fr.bi.cube.engine.index;

import java.util.Arrays;

/**
 * 只存行号的索引, for groups of very few rows: the ascending row numbers themselves.
 */
public class IDGroupValueIndex extends AbstractGroupValueIndex {

    private static final long serialVersionUID = -2604587211587461357L;
    private static final int INT_SIZE = 128;

    /**
     * The rows must be ascending and free of duplicates. The merges below, binarySearch in
     * isOneAt, and building the word index all rely on this.
     */
    private int[] rows;
    private long rowCount;

    public IDGroupValueIndex(int[] rows, long rowCount) {
        this.rows = rows;
        this.rowCount = rowCount;
    }

    public LargeGroupValueIndex createLargeGroupValueIndex() {
        return LargeGroupValueIndex.createLargeGroupValueIndex(rowCount, rows);
    }

    @Override
    public GroupValueIndex AND(GroupValueIndex index) {
        if (index == null) {
            return this;
        }
        IntList list = new IntList();
        if (index instanceof IDGroupValueIndex) {
            int[] other = ((IDGroupValueIndex) index).rows;
            // Two-pointer intersection that advances whichever side holds the smaller row. For
            // example, [1,4,9] and [4,5,9] give [4,9].
            for (int i = 0, j = 0; i < rows.length && j < other.length; ) {
                if (rows[i] == other[j]) {
                    list.add(rows[i]);
                    i++;
                    j++;
                } else if (rows[i] < other[j]) {
                    i++;
                } else {
                    j++;
                }
            }
        } else {
            // Every row is probed with isOneAt on the other index, so the cost grows with this
            // index's row count.
            for (int row : rows) {
                if (index.isOneAt(row)) {
                    list.add(row);
                }
            }
        }
        // The result always keeps this index's rowCount.
        return new IDGroupValueIndex(list.toArray(), rowCount);
    }

    @Override
    public GroupValueIndex OR(GroupValueIndex index) {
        if (index == null) {
            return this;
        }
        if (index instanceof IDGroupValueIndex) {
            int[] other = ((IDGroupValueIndex) index).rows;
            IntList list = new IntList(rows.length + other.length);
            int i = 0;
            int j = 0;
            while (i < rows.length || j < other.length) {
                // Takes from this array while the other array is exhausted or this array's row is
                // smaller. Otherwise it takes from the other array.
                if (j == other.length || (i < rows.length && rows[i] < other[j])) {
                    list.add(rows[i++]);
                } else {
                    // An equal row is consumed from both arrays but added once. For example, [1,3]
                    // and [3,5] give [1,3,5].
                    if (i < rows.length && rows[i] == other[j]) {
                        i++;
                    }
                    list.add(other[j++]);
                }
            }
            return new IDGroupValueIndex(list.toArray(), rowCount);
        }
        // The large index computes the OR with a small or large one itself.
        return createLargeGroupValueIndex().OR(index);
    }

    @Override
    public GroupValueIndex NOT() {
        return createLargeGroupValueIndex().NOT();
    }

    @Override
    public boolean isAllEmpty() {
        return rows.length == 0;
    }

    @Override
    public long get1PostionCount() {
        return rows.length;
    }

    @Override
    public long getRowCount() {
        return rowCount;
    }

    @Override
    public int size() {
        // Word count rounded up. For example, a rowCount of 130 gives 3 words.
        return (int) ((rowCount + 63) >> 6);
    }

    /**
     * The rows are given whole at creation, so this index is not built word by word.
     */
    @Override
    public void addValueByIndex(int index, long value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void trim() {
    }

    @Override
    public void setLastPositionValue(int shift) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void Traversal(TraversalAction action) {
        // Rows are handed out in copies of at most 128.
        for (int i = 0; i < rows.length; i += INT_SIZE) {
            action.actionPerformed(Arrays.copyOfRange(rows, i, Math.min(rows.length, i + INT_SIZE)));
        }
        // For example, 130 rows give batches of 128 and 2. Exactly 256 rows give two full batches
        // followed by an empty one, and no rows give a single empty call.
        if (rows.length % INT_SIZE == 0) {
            // The last call is made with no rows when the rows filled every batch.
            action.actionPerformed(new int[0]);
        }
    }

    @Override
    public void Traversal(SingleRowTraversalAction action) {
        for (int row : rows) {
            action.actionPerformed(row);
        }
    }

    @Override
    public void BrokenableTraversal(BrokenTraversalAction action) {
        for (int row : rows) {
            if (action.actionPerformed(row)) {
                return;
            }
        }
    }

    @Override
    public boolean isOneAt(int row) {
        // This relies on the rows being sorted.
        return Arrays.binarySearch(rows, row) >= 0;
    }

    @Override
    public boolean hasSameValue(GroupValueIndex index) {
        for (int row : rows) {
            if (index.isOneAt(row)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares as a word index, so an equal row set held as a LargeGroupValueIndex is also
        // equal.
        return obj instanceof GroupValueIndex && createLargeGroupValueIndex().equals(obj);
    }

    @Override
    public int hashCode() {
        // Matches LargeGroupValueIndex.hashCode, so indexes of different kinds that are equal also
        // share a hash.
        return (int) rowCount;
    }
}
