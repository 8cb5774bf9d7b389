package com.fr.bi.cube.engine.index;

import com.fr.bi.cube.engine.newio.NIOReader;

import java.util.Comparator;

/**
 * Read-only view of a group file: the distinct values of a column in the order they were written,
 * which is the order of getComparator(). The file is opened at the first read, and again after
 * clear().
 */
public abstract class SortNIOReadList<T> {

    private NIOReader<T> reader;
    private long count;

    protected SortNIOReadList(long count) {
        this.count = count;
    }

    protected abstract NIOReader<T> createReader();

    protected abstract Comparator getComparator();

    public synchronized T get(int index) {
        NIOReader<T> r = reader;
        if (r == null) {
            synchronized (this) {
                if (reader == null) {
                    reader = createReader();
                }
                r = reader;
            }
        }
        return r.get(index);
    }

    public int size() {
        return (int) count;
    }

    /**
     * Position of every value, -1 for those not in the list.
     */
    public int[] indexOf(T[] values) {
        return ArrayLookupHelper.lookup(values, new ArrayLookupHelper.Lookup<T>() {
            @Override
            public int minIndex() {
                return 0;
            }

            @Override
            public int maxIndex() {
                return size() - 1;
            }

            @Override
            public T lookupByIndex(int i) {
                return get(i);
            }

            @Override
            public int compare(T value1, T value2) {
                return getComparator().compare(value1, value2);
            }
        });
    }

    /**
     * Releases the file; a later get opens it again.
     */
    public synchronized void clear() {
        if (reader != null) {
            reader.clear();
            reader = null;
        }
    }
}
