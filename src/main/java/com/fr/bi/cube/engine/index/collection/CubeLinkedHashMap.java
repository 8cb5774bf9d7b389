/*
 * LinkedHashMap version of the getter, so entrySet iterates in insertion order.
 */
package com.fr.bi.cube.engine.index.collection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CubeLinkedHashMap extends LinkedHashMap implements CubeCollectionGetter {

    private static final long serialVersionUID = 3909440186382050281L;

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
}
