/*
 * Provides the groups of one string column whose keys, group indexes and size live on a slave,
 * fetched through BIClusterUtils from the IP that BIClusterStatusManager reports for the table.
 * The size is fetched once in the constructor. entrySet and previousEntrySet return views whose
 * iterators walk group positions upward or downward and yield entries that fetch their key and
 * value only when read. get() instead goes through the generating or the reading table-index
 * loader singleton, chosen by isGenerating.
 */
package com.fr.bi.cluster.engine.index.collection;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cluster.BIClusterStatusManager;
import com.fr.bi.cluster.engine.index.loader.ClusterCubeGeneratingTableIndexLoader;
import com.fr.bi.cluster.engine.index.loader.ClusterCubeReadingTableIndexLoader;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.index.build.TableIndexProvider;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.collection.CubeIndexGetter;
import com.fr.bi.data.BITableKey;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ClusterStringReadGroupMap implements CubeIndexGetter<String> {
    /**
     * Both views are built once per map and reused; each iterator call on them makes a new
     * iterator.
     */
    private CSet asc = new CSet(true);

    private CSet desc = new CSet(false);

    /**
     * Read once at construction and never refreshed, so later growth on the slave is not seen by
     * this object.
     */
    private int size;

    private BITableKey table;

    private BITableRelation[] relationList;

    private int columnIndex;

    /**
     * Sent with every slave request and used by get() to pick the loader.
     */
    private boolean isGenerating;

    public ClusterStringReadGroupMap(boolean isGenerating, BITableKey key, BITableRelation[] relationList, int columnIndex) {
        this.table = key;
        this.relationList = relationList;
        this.columnIndex = columnIndex;
        this.isGenerating = isGenerating;
        // Because the remote size lookup runs here, the constructor itself throws a
        // RuntimeException when the slave cannot answer.
        setSize();
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public String[] createKey(int length) {
        return new String[length];
    }

    @Override
    public GroupValueIndex[] get(String[] key) {
        // Either loader hands back the table's CubeTable, which is asked for the indices of each
        // key under relationList on columnIndex.
        TableIndexProvider gettter;
        if (isGenerating) {
            gettter = ClusterCubeGeneratingTableIndexLoader.getInstance();
        } else {
            gettter = ClusterCubeReadingTableIndexLoader.getInstance();
        }
        return gettter.getTableIndex(table).getIndices(relationList, columnIndex, key);
    }

    public void clear() {

    }

    @Override
    public Set entrySet() {
        return asc;
    }

    @Override
    public Set previousEntrySet() {
        return desc;
    }

    /**
     * Throws a RuntimeException when the slave call fails, so a failed lookup is not mistaken for a null key.
     */
    @Override
    public String getKey(int index) {
        try {
            // One remote request per call; the table's IP is fetched again from the status manager
            // every time.
            return (String) BIClusterUtils.loadGroupKeyFromSlave(BIClusterStatusManager.getInstance().getTableIP(table), table, relationList, columnIndex, index, isGenerating);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Throws a RuntimeException when the slave call fails, so it is distinguishable from a missing group index.
     */
    @Override
    public GroupValueIndex getGroupValueIndex(int index) {
        try {
            return BIClusterUtils.loadGroupGviFromSlave(BIClusterStatusManager.getInstance().getTableIP(table), table, relationList, columnIndex, index, isGenerating);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Any failure is rethrown as a RuntimeException rather than leaving the size at 0.
     */
    private void setSize() {
        try {
            size = BIClusterUtils.loadGroupSizeFromSlave(BIClusterStatusManager.getInstance().getTableIP(table), table, columnIndex, isGenerating);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only size, isEmpty and iterator reflect the groups; the other Set methods return fixed
     * values and change nothing.
     */
    private class CSet implements Set, Serializable {

        private static final long serialVersionUID = -6242597408050190893L;
        private boolean asc;

        private CSet(boolean asc) {
            this.asc = asc;
        }

        @Override
        public int size() {
            return ClusterStringReadGroupMap.this.size();
        }

        @Override
        public boolean isEmpty() {
            return size() == 0;
        }

        @Override
        public boolean contains(Object o) {
            return false;
        }

        @Override
        public Iterator iterator() {
            // The asc flag set at construction fixes the direction: true walks positions upward,
            // false downward.
            if (asc) {
                return new CIterator();
            } else {
                return new DIterator();
            }
        }

        @Override
        public Object[] toArray() {
            return new Object[0];
        }

        @Override
        public Object[] toArray(Object[] a) {
            return new Object[0];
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

    /**
     * Counts up from 0. With a size of 3 it yields entries for positions 0, 1 and 2, then hasNext
     * turns false.
     */
    private class CIterator implements Iterator {
        private int c_index = 0;

        public CIterator() {

        }

        @Override
        public boolean hasNext() {
            return c_index < ClusterStringReadGroupMap.this.size();
        }

        @Override
        public Object next() {
            // No remote call happens here; the entry holds only the position, and the slave is
            // asked when its key or value is read.
            return new CEntry(c_index++);
        }

        @Override
        public void remove() {

        }
    }

    /**
     * Each getKey or getValue is a separate remote call, so reading the same entry twice asks the
     * slave twice.
     */
    private class CEntry implements Map.Entry {
        private int index;

        public CEntry(int index) {
            this.index = index;
        }

        @Override
        public Object getKey() {
            return ClusterStringReadGroupMap.this.getKey(index);
        }

        @Override
        public Object getValue() {
            return ClusterStringReadGroupMap.this.getGroupValueIndex(index);
        }

        @Override
        public Object setValue(Object value) {
            return null;
        }
    }

    /**
     * Starts at size and decrements before use. A size of 3 yields positions 2, 1 and 0, and a
     * size of 0 yields nothing.
     */
    private class DIterator implements Iterator {
        private int d_index;

        public DIterator() {
            d_index = ClusterStringReadGroupMap.this.size();
        }

        @Override
        public boolean hasNext() {
            return d_index > 0;
        }

        @Override
        public Object next() {
            return new CEntry(--d_index);
        }

        @Override
        public void remove() {

        }
    }
}
