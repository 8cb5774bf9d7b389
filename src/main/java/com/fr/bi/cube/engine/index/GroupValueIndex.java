package com.fr.bi.cube.engine.index;

import java.io.Serializable;

/**
 * 按行的索引: a set of rows out of getRowCount() rows. Row r is bit 63 - r % 64 of word r / 64.
 * Bits of the last word past the row count mean nothing and are never read as rows.
 */
public interface GroupValueIndex extends Serializable {

    /**
     * Rows in both. The result may be this or the other one when it equals either.
     */
    GroupValueIndex AND(GroupValueIndex index);

    /**
     * Rows in either.
     */
    GroupValueIndex OR(GroupValueIndex index);

    /**
     * Rows not in this one.
     */
    GroupValueIndex NOT();

    boolean isAllEmpty();

    /**
     * Number of rows in the index.
     */
    long get1PostionCount();

    long getRowCount();

    /**
     * Number of 64-row words.
     */
    int size();

    /**
     * Builds the index word by word, in ascending word order; trim() ends the building.
     */
    void addValueByIndex(int index, long value);

    void trim();

    /**
     * Shifts the last word left, after a part word was added with its rows in the low bits.
     */
    void setLastPositionValue(int shift);

    /**
     * Hands the rows out in ascending order, in batches; the last call is always made, maybe with
     * no rows.
     */
    void Traversal(TraversalAction action);

    void Traversal(SingleRowTraversalAction action);

    /**
     * Hands the rows out in ascending order until the action returns true.
     */
    void BrokenableTraversal(BrokenTraversalAction action);

    boolean isOneAt(int row);

    /**
     * Whether the two have a row in common.
     */
    boolean hasSameValue(GroupValueIndex index);

    /**
     * Gzipped Java serialization.
     */
    byte[] getBytes();
}
