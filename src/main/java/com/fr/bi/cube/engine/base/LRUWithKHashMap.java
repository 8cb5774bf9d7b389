package com.fr.bi.cube.engine.base;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache holding the capacity most recently used values. A value pushed out, or dropped by
 * release(), is released. Values put with putWeakValue are only softly held, so memory pressure
 * may take them.
 */
public class LRUWithKHashMap<K, V> implements Serializable {

    private static final long serialVersionUID = -1718232592440185263L;

    private int capacity;

    private LinkedHashMap<K, MemoryCountObject<V>> map;

    private transient Map<K, SoftReference<V>> weakMap;

    public LRUWithKHashMap(int capacity) {
        this.capacity = capacity;
        this.map = new LinkedHashMap<K, MemoryCountObject<V>>(16, 0.75f, true) {
            private static final long serialVersionUID = 4969338312227318113L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, MemoryCountObject<V>> eldest) {
                if (size() > LRUWithKHashMap.this.capacity) {
                    releaseValue(eldest.getValue().getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private static void releaseValue(Object value) {
        if (value instanceof NeedRelease) {
            ((NeedRelease) value).release();
        }
    }

    /**
     * The cached value, or a new one from the creator, which is cached unless it is null.
     */
    public synchronized V get(K key, ValueCreater<V> creater) {
        MemoryCountObject<V> cached = map.get(key);
        if (cached != null) {
            return cached.getValue();
        }
        V value = getWeakHashMapValue(key);
        if (value == null) {
            value = creater.createNewObject();
        }
        if (value != null && capacity > 0) {
            map.put(key, new MemoryCountObject<V>(value));
        }
        return value;
    }

    public synchronized void putWeakValue(K key, V value) {
        if (weakMap == null) {
            weakMap = new HashMap<K, SoftReference<V>>();
        }
        weakMap.put(key, new SoftReference<V>(value));
    }

    public synchronized V getWeakHashMapValue(K key) {
        SoftReference<V> ref = weakMap == null ? null : weakMap.get(key);
        return ref == null ? null : ref.get();
    }

    /**
     * Releases and drops every value.
     */
    public synchronized void release() {
        List<MemoryCountObject<V>> values = new ArrayList<MemoryCountObject<V>>(map.values());
        map.clear();
        weakMap = null;
        for (MemoryCountObject<V> value : values) {
            releaseValue(value.getValue());
        }
    }
}
