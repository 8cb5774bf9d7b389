/*
 * Base for group value indexes that turns the whole index object into gzip-compressed Java
 * serialization bytes.
 */
package com.fr.bi.cube.engine.index;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPOutputStream;

public abstract class AbstractGroupValueIndex implements GroupValueIndex {

	private static final long serialVersionUID = -4380300967976180163L;
	

	/**
	 * 序列化并gzip压缩, 失败时返回null
	 */
	@Override
	public byte[] getBytes(){
		ByteArrayOutputStream out = null;
		ObjectOutputStream oos = null;
		GZIPOutputStream gos = null;
		byte[] bytes = null;
		
		try {
			out = new ByteArrayOutputStream();
			gos = new GZIPOutputStream(out);
			oos = new ObjectOutputStream(gos);
			oos.writeObject(this);
			oos.flush();
			// Closing before reading the buffer writes the gzip trailer; reading first would give
			// an incomplete stream.
			oos.close();
			bytes = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bytes;
	}
}
