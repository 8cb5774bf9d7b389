/*
 * Factory contract that builds a new V each time it is asked.
 */
package com.fr.bi.cube.engine.base;

public interface ValueCreater<V> {
	/**
	 * 创建一个新的对象
	 * */
	V createNewObject();
}
