/*
 * Map key that pairs a set of column keys with a target table. MergePageProvider uses it to find
 * the page cursor for one group. Two keys match when their column arrays compare equal and their
 * targets are equal or both null.
 */
package com.fr.bi.cube.engine.store;

import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableKey;
import com.fr.general.ComparatorUtils;

public class GroupKey {
    private ColumnKey[] key;
    private BITableKey targetTableKey;

    public GroupKey(BITableKey targetTableKey, ColumnKey[] key) {
        this.targetTableKey = targetTableKey;
        this.key = key;
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + CubeEngineUtils.hashObjects(key);
        result = prime * result + ((targetTableKey == null) ? 0 : targetTableKey.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        GroupKey other = (GroupKey) obj;
        if (!ComparatorUtils.equals(this.key, other.key)) {
            return false;
        }
        if (targetTableKey == null) {
            if (other.targetTableKey != null) {
                return false;
            }
        } else if (!ComparatorUtils.equals(targetTableKey, other.targetTableKey)) {
            return false;
        }
        return true;
    }


}
