/*
 * Stores values at long positions, persists them with `save`, and exposes the backing file.
 */
package com.fr.bi.cube.engine.newio;

import java.io.File;

public interface NIOWriter<T> extends NIO {

	void add(long index, T value);

	void save();

	File getBaseFile();

}
