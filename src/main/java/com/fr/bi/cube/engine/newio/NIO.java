/*
 * Base interface for cube file readers and writers, exposing one resource-freeing `clear`.
 */
package com.fr.bi.cube.engine.newio;

public interface NIO {

	/**
	 * 垃圾回收
	 */
	void clear();

}
