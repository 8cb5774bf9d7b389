package com.fr.bi.cube.engine.base;

public class LRUHashMap<K, V> extends FIFOHashMap<K, V>{
	private static final long serialVersionUID = -4255648430483158838L;

	public LRUHashMap(){

    }

    public LRUHashMap(int e){
	    super(e);
    }

    /**
     * A found non-null value becomes the most recently used entry. A miss returns null.
     */
    @Override
    public V get(Object key) {
		Object value = super.get(key);
		
		if(value != null)
		{
			// put alone keeps the insertion place; removing first makes the entry the newest
			this.remove(key);
			this.put((K)key, (V)value);
		}
		
		return (V) value;
    }
}
