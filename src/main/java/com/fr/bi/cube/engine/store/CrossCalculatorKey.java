/*
 * Value key for a cross calculation, identified by its row keys, column keys and target table, so
 * that it can serve as a hash map key.
 */
package com.fr.bi.cube.engine.store;

import com.fr.bi.data.BITableKey;
import com.fr.general.ComparatorUtils;

import java.util.Arrays;

public class CrossCalculatorKey {

    private  ColumnKey[] row;
    private  ColumnKey[] col;
    private BITableKey targetTableKey;

    public CrossCalculatorKey(BITableKey targetTableKey, ColumnKey[] row, ColumnKey[] col) {
        this.targetTableKey = targetTableKey;
        this.row = row;
        this.col = col;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CrossCalculatorKey that = (CrossCalculatorKey) o;

        if (!ComparatorUtils.equals(col, that.col)) {
            return false;
        }
        if (!ComparatorUtils.equals(row, that.row)) {
            return false;
        }
        if (targetTableKey != null ? !ComparatorUtils.equals(targetTableKey, that.targetTableKey) : that.targetTableKey != null) return false;

        return true;
    }

    public int hashCode() {
        // Arrays.hashCode combines the hashCode of each ColumnKey, which includes that key's
        // relation chain. Null arrays and a null target each contribute 0.
        int result = row != null ? Arrays.hashCode(row) : 0;
        result = 31 * result + (col != null ? Arrays.hashCode(col) : 0);
        result = 31 * result + (targetTableKey != null ? targetTableKey.hashCode() : 0);
        return result;
    }
}
