/*
 * Value key for a derived per-column index, made of column position, version, relation path and an
 * optional filter; equals and hashCode both work over these four fields.
 */
package com.fr.bi.cube.engine.index.build;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.general.ComparatorUtils;

import java.util.Arrays;

public class TableIndexCacheKey {
    private int columnIndex;
    private int version;
    private BITableRelation[] relations;
    TargetFilter filter;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + version;
        result = prime * result + columnIndex;
        result = prime * result + ((filter == null) ? 0 : filter.hashCode());
        // Arrays.hashCode hashes relations element by element and counts a null array as 0; for
        // version 1, column 2, no filter and no relations, the result is ((32*31+2)*31)*31 =
        // 955234.
        result = prime * result + Arrays.hashCode(relations);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TableIndexCacheKey other = (TableIndexCacheKey) obj;
        if (version != other.version)
            return false;
        if (columnIndex != other.columnIndex)
            return false;
        if (!ComparatorUtils.equals(relations, other.relations))
            return false;
        // A null filter equals only another null filter; otherwise ComparatorUtils decides.
        if (filter == null) {
            if (other.filter != null)
                return false;
        } else if (!ComparatorUtils.equals(filter, other.filter))
            return false;
        return true;
    }

    public TableIndexCacheKey(int columnIndex, int version, BITableRelation[] relations, TargetFilter filter) {
        this.columnIndex = columnIndex;
        this.version = version;
        this.relations = relations;
        this.filter = filter;
    }
}
