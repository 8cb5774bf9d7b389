/*
 * Keeps at most max_entries entries in insertion order: once a put pushes the size past the limit,
 * the oldest entry is removed. Before removal its value, unwrapped first if it is a
 * MemoryCountObject, is released when it implements NeedRelease.
 */
package com.fr.bi.cube.engine.base;

import java.util.LinkedHashMap;
import java.util.Map;

public class FIFOHashMap<K, V> extends LinkedHashMap<K, V>{
    private static final long serialVersionUID = -6833978343697380558L;
    /**
     * Default cap of 16: with it, putting a 17th distinct key evicts the first key put.
     */
    private int max_entries = 16;

    public FIFOHashMap(){

    }

    public FIFOHashMap(int e){
        this.max_entries = e;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        if (this.size() > this.max_entries){
            clear(eldest.getValue());
            return true;
        }
        return false;
    }

    protected void clear(V obj) {
        if (obj instanceof  MemoryCountObject){
            clearObj(((MemoryCountObject) obj).getValue());
        }else {
            clearObj(obj);
        }
    }

    private void clearObj(Object obj){
        if (obj instanceof NeedRelease){
            ((NeedRelease) obj).release();
        }
    }
}
