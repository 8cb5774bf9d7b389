/*
 * Wraps a relation path array so that two keys whose paths are equal element by element hash and
 * compare equal, letting a path serve as a map or set key.
 */
package com.fr.bi.aconfig;

import java.util.Arrays;

/**
 * A relation path usable as a hash key.
 */
public class BITableRelationKey {
    private BITableRelation[] path;

    public BITableRelationKey(BITableRelation[] path) {
        // The array is kept as given, not copied, so changing its elements after the key is stored
        // changes the key's hash.
        this.path = path;
    }

    public BITableRelation[] toArray() {
        return path;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(path);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BITableRelationKey && Arrays.equals(path, ((BITableRelationKey) obj).path);
    }
}
