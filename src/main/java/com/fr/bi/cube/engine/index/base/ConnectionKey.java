/*
 * Pairs a start and an end BITableKey into a directional key for hash-based lookups. equals
 * compares end with end and start with start through ComparatorUtils, and two nulls count as
 * equal. So (A, B) and (B, A) are different keys unless A equals B, and hashCode mixes both ends
 * with the usual multiplier of 31.
 */
package com.fr.bi.cube.engine.index.base;

import com.fr.bi.data.BITableKey;
import com.fr.general.ComparatorUtils;

public class ConnectionKey {

    private BITableKey start;
    private BITableKey end;

    private int hashValue = 0;

    public ConnectionKey(BITableKey start, BITableKey end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public int hashCode() {
        // The hash is computed once and cached, with zero doubling as the not-yet-computed marker,
        // so a pair whose hash really is zero is recomputed on every call. Nothing here reassigns
        // start or end, so the cached value stays valid.
        if (hashValue == 0) {
            int prime = 31;
            int result = 1;
            result = prime * result + ((end == null) ? 0 : end.hashCode());
            result = prime * result + ((start == null) ? 0 : start.hashCode());
            hashValue = result;
        }
        return hashValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ConnectionKey other = (ConnectionKey) obj;
        if (end == null) {
            if (other.end != null)
                return false;
        } else if (!ComparatorUtils.equals(end, other.end))
            return false;
        if (start == null) {
            if (other.start != null)
                return false;
        } else if (!ComparatorUtils.equals(start, other.start))
            return false;
        return true;
    }
}
