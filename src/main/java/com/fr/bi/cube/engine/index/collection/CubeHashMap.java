/*
 * Raw HashMap that exposes the CubeCollectionGetter operations, with bulk lookup built on
 * HashMap.get.
 */
package com.fr.bi.cube.engine.index.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CubeHashMap extends HashMap implements CubeCollectionGetter {

    private static final long serialVersionUID = -7516038616803555168L;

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
