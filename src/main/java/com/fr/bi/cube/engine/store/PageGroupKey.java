package com.fr.bi.cube.engine.store;

import java.util.Set;

/**
 * Cache key of the pages of a query: the set of its groups.
 */
public class PageGroupKey {

    private Set<GroupKey> groups;

    public PageGroupKey(Set<GroupKey> groups) {
        this.groups = groups;
    }

    @Override
    public int hashCode() {
        return groups == null ? 0 : groups.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PageGroupKey)) {
            return false;
        }
        Set<GroupKey> other = ((PageGroupKey) obj).groups;
        return groups == null ? other == null : groups.equals(other);
    }
}
