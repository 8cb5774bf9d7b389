/*
 * Read-only access to a key-value collection: bulk lookup, entry sets, size and key-array
 * creation.
 */
package com.fr.bi.cube.engine.index.collection;

import java.util.Map;
import java.util.Set;

public interface CubeCollectionGetter<K, V> {

    V[] get(K[] keys);

    Set<Map.Entry<K, V>> entrySet();

    Set<Map.Entry<K, V>> previousEntrySet();

    int size();

    K[] createKey(int size);

}
