/*
 * Reads the element stored at a long position; `clear` is inherited.
 */
package com.fr.bi.cube.engine.newio;

public interface NIOReader<T> extends NIO {

	T get(long index);

}
