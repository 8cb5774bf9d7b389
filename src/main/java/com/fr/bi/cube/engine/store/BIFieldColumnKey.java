/*
 * Adds a sort type to a copied column key; the type picks the value comparator and joins hashing
 * and equality, so keys that differ only in order stay apart.
 */
package com.fr.bi.cube.engine.store;

import com.fr.bi.constant.BIBaseConstant;

import java.util.Comparator;

/**
 * Column key of a field shown in a given order: 0 ascending, 1 descending, 2 custom.
 */
public abstract class BIFieldColumnKey extends ColumnKey {

    private static final long serialVersionUID = 6410327719466713598L;

    private int sortType;

    public BIFieldColumnKey(ColumnKey ck, int sortType) {
        super(ck);
        this.sortType = sortType;
    }

    public int getSortType() {
        return sortType;
    }

    @Override
    public Comparator getComparator() {
        // Only 1 is descending; 0, 2 and any other value fall to ascending, so the custom type
        // sorts ascending here.
        return sortType == 1 ? BIBaseConstant.COMPARATOR.COMPARABLE.DESC : BIBaseConstant.COMPARATOR.COMPARABLE.ASC;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + sortType;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && sortType == ((BIFieldColumnKey) obj).sortType;
    }
}
