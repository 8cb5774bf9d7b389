/*
 * Reads back variable-length byte arrays by row from three files that share a base name: a long
 * start offset per row in the _index file, an int length per row in the _size file, and the raw
 * bytes in the base file itself. get looks up both numbers for the row and copies that many bytes
 * from the data file; clear and release close all three readers.
 */
package com.fr.bi.cube.engine.filecache;

import com.fr.bi.cube.engine.base.NeedRelease;
import com.fr.bi.cube.engine.newio.NIOReader;
import com.fr.bi.cube.engine.newio.read.ByteNIOReader;
import com.fr.bi.cube.engine.newio.read.IntNIOReader;
import com.fr.bi.cube.engine.newio.read.LongNIOReader;

import java.io.File;

public class ByteArrayReader implements NIOReader<byte[]>, NeedRelease {

	private LongNIOReader indexReader;

	private IntNIOReader sizeReader;

	private ByteNIOReader dataReader;

	private long count;

	public ByteArrayReader(String baseName, long size) {
		this.indexReader = new LongNIOReader(new File(baseName + "_index" + ".fcube"));
		this.sizeReader = new IntNIOReader(new File(baseName + "_size" + ".fcube"));
		this.dataReader = new ByteNIOReader(new File(baseName));
		this.count = size;
	}

	public int getCount() {
		return (int) this.count;
	}

	// 读取指定索引的变长byte[]
	@Override
	public byte[] get(long rowNumber) {
		long internalStart = indexReader.get(rowNumber);
		int internalSize = sizeReader.get(rowNumber);
		// A zero length stands for no value, so callers get null rather than an empty array.
		if (internalSize == 0) {
			return null;
		}
		byte[] buff = new byte[internalSize];
		for (int i = 0; i < internalSize; i++) {
			buff[i] = dataReader.get(internalStart + i).byteValue();
		}
		return buff;
	}

	/**
	 * 清理
	 * 
	 */
	@Override
	public void clear() {
		indexReader.clear();
		sizeReader.clear();
		dataReader.clear();
	}

	@Override
	public void release() {
		this.clear();
	}

}
