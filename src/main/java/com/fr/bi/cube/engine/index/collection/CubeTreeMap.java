/*
 * TreeMap sorted by a comparator that serves as a CubeIndexGetter. It adds lookup by position by
 * walking the sorted keys or values, and release empties the map.
 */
package com.fr.bi.cube.engine.index.collection;

import com.fr.bi.cube.engine.base.NeedRelease;
import com.fr.bi.cube.engine.index.GroupValueIndex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CubeTreeMap<K, V> extends TreeMap implements CubeIndexGetter, NeedRelease {

    private static final long serialVersionUID = -785392454795497925L;

    /**
     * The comparator sets the key order, and that order defines the positions used by getKey and
     * getGroupValueIndex.
     */
    public CubeTreeMap( Comparator comparator) {
        super(comparator);
    }

    @Override
    public Object[] get(Object[] keys) {
        List list = new ArrayList();
        for (int i = 0; i < keys.length; i++) {
            list.add(this.get(keys[i]));
        }
        return list.toArray(new Object[list.size()]);
    }

    @Override
    public Set<Map.Entry> previousEntrySet() {
        return null;
    }

    @Override
    public Object[] createKey(int size) {
        return new Object[size];
    }

    @Override
    public Object getKey(int position) {
        int i = 0;
        for (Object obj : keySet()) {
            if (i == position) {
                return obj;
            }
            i++;
        }
        return null;
    }

    @Override
    public GroupValueIndex getGroupValueIndex(int position) {
        int i = 0;
        for (Object obj : values()) {
            GroupValueIndex index = (GroupValueIndex) obj;
            if (i == position) {
                return index;
            }
            i++;
        }
        return null;
    }

    @Override
    public void release() {
        clear();
    }
}
