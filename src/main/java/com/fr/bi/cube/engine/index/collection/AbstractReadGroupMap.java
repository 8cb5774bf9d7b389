/*
 * Serves one column's groups by position: position i pairs keys.get(i) with indexs.get(i), so a
 * lookup by key first finds positions through keys.indexOf and then reads the indexes. The two
 * entry sets walk the positions up or down and hand out entries that read only when asked. release
 * frees both readers, while clear just drops the references, so release must come first.
 */
package com.fr.bi.cube.engine.index.collection;

import com.fr.bi.cube.engine.base.NeedRelease;
import com.fr.bi.cube.engine.filecache.GroupValueIndexReader;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.SortNIOReadList;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Maps the sorted keys of a group file to the group indexes written at the same positions, as
 * NumberReadGroupMap does for numbers. The entry sets read through to the files.
 */
public abstract class AbstractReadGroupMap<K> implements CubeIndexGetter<K>, NeedRelease {

    /**
     * Sorted key list; its order fixes both the positions and the lookup order.
     */
    protected SortNIOReadList<K> keys;
    protected GroupValueIndexReader indexs;

    /**
     * Each set is built once and returned on every call to entrySet or previousEntrySet.
     */
    private Set<Map.Entry<K, GroupValueIndex>> ascSet = new EntrySet(true);
    private Set<Map.Entry<K, GroupValueIndex>> descSet = new EntrySet(false);

    protected AbstractReadGroupMap(SortNIOReadList<K> keys, GroupValueIndexReader indexs) {
        this.keys = keys;
        this.indexs = indexs;
    }

    @Override
    public int size() {
        // The count comes from the index reader, not the key list, so entry iteration walks the
        // positions that hold an index.
        return indexs.getCacheSize();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public K getKey(int index) {
        return keys.get(index);
    }

    @Override
    public GroupValueIndex getGroupValueIndex(int index) {
        return indexs.get(index);
    }

    /**
     * The index of every key, null for a key that is not in the map.
     */
    @Override
    public GroupValueIndex[] get(K[] ks) {
        // Example: keys 3, 5, 9 and ks 5, 4 give positions 1, -1, so the result is the index at
        // position 1 and null.
        int[] is = keys.indexOf(ks);
        GroupValueIndex[] result = new GroupValueIndex[ks.length];
        for (int i = 0; i < is.length; i++) {
            result[i] = is[i] != -1 ? indexs.get(is[i]) : null;
        }
        return result;
    }

    @Override
    public Set<Map.Entry<K, GroupValueIndex>> entrySet() {
        return ascSet;
    }

    @Override
    public Set<Map.Entry<K, GroupValueIndex>> previousEntrySet() {
        return descSet;
    }

    /**
     * Only drops the references; release frees the files.
     */
    public void clear() {
        // Call release before this, since release reaches the readers through these fields.
        keys = null;
        indexs = null;
    }

    @Override
    public void release() {
        keys.clear();
        indexs.clear();
    }

    private class EntrySet extends AbstractSet<Map.Entry<K, GroupValueIndex>> {
        private boolean asc;

        private EntrySet(boolean asc) {
            this.asc = asc;
        }

        @Override
        public int size() {
            return AbstractReadGroupMap.this.size();
        }

        @Override
        public Iterator<Map.Entry<K, GroupValueIndex>> iterator() {
            return new Iterator<Map.Entry<K, GroupValueIndex>>() {
                // Descending starts at the last position; on an empty map that is -1, so hasNext
                // is false at once.
                private int next = asc ? 0 : size() - 1;

                @Override
                public boolean hasNext() {
                    return asc ? next < size() : next >= 0;
                }

                @Override
                public Map.Entry<K, GroupValueIndex> next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    // The entry keeps only its position, so key and index are read from the files
                    // when it is asked, not during iteration.
                    Entry entry = new Entry(next);
                    next += asc ? 1 : -1;
                    return entry;
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }
    }

    /**
     * Holds a position; key and index are read when asked for.
     */
    private class Entry implements Map.Entry<K, GroupValueIndex> {
        private int index;

        private Entry(int index) {
            this.index = index;
        }

        @Override
        public K getKey() {
            return AbstractReadGroupMap.this.getKey(index);
        }

        @Override
        public GroupValueIndex getValue() {
            return getGroupValueIndex(index);
        }

        @Override
        public GroupValueIndex setValue(GroupValueIndex value) {
            throw new UnsupportedOperationException();
        }
    }
}
