/*
 * Pairs Double keys read from `sdl` with `GroupValueIndex` values read from `indexs` by shared
 * position, so the key at position i belongs with the index at position i. Key lookups go through
 * `sdl.indexOf` to get positions, then fetch the values from `indexs`. The size comes from the
 * index reader's cache size. Two reusable entry-set views walk positions either upward from 0 or
 * downward from the last. Their entries read the key and value lazily on each call. `clear` only
 * drops the references, while `release` empties both readers, so either must come after the last
 * lookup.
 */
package com.fr.bi.cube.engine.index.collection;

import com.fr.bi.cube.engine.base.NeedRelease;
import com.fr.bi.cube.engine.filecache.GroupValueIndexReader;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.SortNIOReadDoubleList;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class NumberReadGroupMap implements CubeIndexGetter<Double>, NeedRelease {
    private SortNIOReadDoubleList sdl;
    private GroupValueIndexReader indexs;

    /**
     * Built once per map and returned on every call; neither view copies data, so both always read
     * the map's current sources.
     */
    private CSet ascSet = new CSet(true);
    private CSet descSet = new CSet(false);

    /**
     * Leaves `sdl` and `indexs` null, so they must be assigned before any size or lookup call.
     */
    protected NumberReadGroupMap() {

    }

    public NumberReadGroupMap(SortNIOReadDoubleList sdl, GroupValueIndexReader indexs) {
        this.sdl = sdl;
        this.indexs = indexs;
    }

    @Override
    public int size() {
        // The count comes from the index reader, not the key list, and it bounds both iterators.
        return indexs.getCacheSize();
    }

    @Override
    public Double[] createKey(int size) {
        return new Double[size];
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public Double getKey(int index) {
        return sdl.get(index);
    }

    @Override
    public GroupValueIndex getGroupValueIndex(int index) {
        return indexs.get(index);
    }

    @Override
    public GroupValueIndex[] get(Double[] keys) {
        // `indexOf` yields one position per key, with -1 for a key not found. For keys {2.0, 9.9}
        // where only 2.0 is present at position k, positions {k, -1} become {indexs.get(k), null}.
        int[] is = sdl.indexOf(keys);
        GroupValueIndex[] groupIndex = new GroupValueIndex[keys.length];
        for (int i = 0; i < is.length; i++) {
            groupIndex[i] = is[i] != -1 ? indexs.get(is[i]) : null;
        }
        return groupIndex;
    }

    /**
     * Drops both references without emptying the readers; `release` is what clears them.
     */
    public void clear() {
        sdl = null;
        indexs = null;
    }

    @Override
    public Set<Map.Entry<Double, GroupValueIndex>> entrySet() {
        return ascSet;
    }

    @Override
    public Set<Map.Entry<Double, GroupValueIndex>> previousEntrySet() {
        return descSet;
    }

    private class CSet implements Set, Serializable {

        private static final long serialVersionUID = 4997766453504383192L;
        private boolean asc;

        private CSet(boolean asc) {
            this.asc = asc;
        }

        @Override
        public int size() {
            return NumberReadGroupMap.this.size();
        }

        @Override
        public boolean isEmpty() {
            return this.size() == 0;
        }

        @Override
        public boolean contains(Object o) {
            // Any `Number` is widened to double, so an `Integer` 3 is looked up as 3.0;
            // non-numbers are never contained.
            if (o instanceof Number) {
                return NumberReadGroupMap.this.sdl.indexOf(new Double[]{((Number) o).doubleValue()})[0] > -1;
            }
            return false;
        }

        @Override
        public Iterator iterator() {
            // The direction is fixed by the `asc` flag given at construction: ascending for
            // `entrySet`, descending for `previousEntrySet`.
            if (this.asc) {
                return new CIterator();
            } else {
                return new DIterator();
            }
        }

        @Override
        public Object[] toArray() {
            return null;
        }

        @Override
        public Object[] toArray(Object[] a) {
            return null;
        }

        @Override
        public boolean add(Object o) {
            return false;
        }

        @Override
        public boolean remove(Object o) {
            return false;
        }

        @Override
        public boolean containsAll(Collection c) {
            return false;
        }

        @Override
        public boolean addAll(Collection c) {
            return false;
        }

        @Override
        public boolean retainAll(Collection c) {
            return false;
        }

        @Override
        public boolean removeAll(Collection c) {
            return false;
        }

        @Override
        public void clear() {

        }
    }

    private class CIterator implements Iterator {
        /**
         * The next position to hand out, starting at the first.
         */
        private int c_index = 0;

        public CIterator() {
        }

        @Override
        public boolean hasNext() {
            return c_index < NumberReadGroupMap.this.size();
        }

        @Override
        public Object next() {
            // Post-increment returns the current position and then advances, so a size of 3 yields
            // 0, 1, 2.
            return new CEnty(c_index++);
        }

        @Override
        public void remove() {

        }
    }

    private class DIterator implements Iterator {
        private int c_index;

        public DIterator() {
            // Starts one past the last position, because `next` decrements before use.
            c_index = NumberReadGroupMap.this.size();
        }

        @Override
        public boolean hasNext() {
            return c_index > 0;
        }

        @Override
        public Object next() {
            // Pre-decrement makes the first entry size-1 and the last 0; a size of 3 yields 2, 1,
            // 0.
            return new CEnty(--c_index);
        }

        @Override
        public void remove() {

        }
    }

    private class CEnty implements Map.Entry {
        /**
         * Only the position is stored, and the key and value are fetched from the map on each call
         * rather than cached.
         */
        private int index;

        public CEnty(int index) {
            this.index = index;
        }

        @Override
        public Object getKey() {
            return NumberReadGroupMap.this.getKey(index);
        }

        @Override
        public Object getValue() {
            return NumberReadGroupMap.this.getGroupValueIndex(index);
        }

        @Override
        public Object setValue(Object value) {
            return null;
        }
    }

    @Override
    public void release() {
        // Empties the underlying readers themselves, unlike `clear`, which only forgets them.
        sdl.clear();
        indexs.clear();
    }
}
