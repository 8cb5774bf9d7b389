package com.fr.bi.cube.engine.base;

/**
 * Wraps a cached value and counts how often it was read.
 */
public class MemoryCountObject<V> {

	private V value;
	private long count;

	public MemoryCountObject(V value) {
		this.value = value;
	}

	public V getValue() {
		count++;
		return value;
	}

	public long getCount() {
		return count;
	}
}
