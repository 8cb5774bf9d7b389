/*
 * Raw Hashtable whose put stores the pair as usual but returns null instead of any replaced value.
 */
package com.fr.bi.cube.engine.base;

import java.util.Hashtable;

public class ModelDataHashtable extends Hashtable{
	private static final long serialVersionUID = -7905520606564409037L;

	@Override
	public synchronized Object put(Object key, Object value) {
		super.put(key, value);
		return null;
	}

	@Override
	public synchronized Object get(Object key) {
		return super.get(key);
	}
}
