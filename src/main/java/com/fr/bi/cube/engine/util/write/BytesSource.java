/*
 * Hands out a byte array through one getter.
 */
package com.fr.bi.cube.engine.util.write;

public interface BytesSource {

	byte[] getBytes();
}
