package com.fr.bi.cube.engine.store;

import com.fr.bi.cube.engine.index.ColumnkeyGVIGetter;
import com.fr.bi.data.BITableKey;
import com.fr.general.ComparatorUtils;

/**
 * Stands first among the column keys of a group, so that the same columns seen through different
 * rows (the user's rights and filters) give different groups.
 */
public class UserRightColumnKey extends ColumnKey {

    private static final long serialVersionUID = 2193810612430813617L;

    private ColumnkeyGVIGetter filter;

    public UserRightColumnKey(ColumnkeyGVIGetter filter, BITableKey baseTable) {
        super(baseTable, null);
        this.filter = filter;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (filter == null ? 0 : filter.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && ComparatorUtils.equals(filter, ((UserRightColumnKey) obj).filter);
    }
}
