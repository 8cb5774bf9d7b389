package com.fr.bi.cube.engine.base;

public class LRUHashMap<K, V> extends FIFOHashMap<K, V>{
	private static final long serialVersionUID = -4255648430483158838L;

	public LRUHashMap(){

    }

    public LRUHashMap(int e){
	    super(e);
    }

    /**
     * A found non-null value is put back under its key. A miss returns null.
     */
    @Override
    public V get(Object key) {
		Object value = super.get(key);
		
		if(value != null)
		{
			this.put((K)key, (V)value);
		}
		
		return (V) value;
    }
}
