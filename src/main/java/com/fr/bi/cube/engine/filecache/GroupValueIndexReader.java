/*
 * Reads GroupValueIndex objects per row from the same three-file layout ByteArrayReader uses,
 * where each record holds a GZIP-compressed, Java-serialized object. get wraps the decode in an
 * LRU cache keyed by row number; the offset lookup, byte copy and deserialization sit inside the
 * ValueCreater passed to the cache. clear closes the three file readers and releases the cache.
 */
package com.fr.bi.cube.engine.filecache;

import com.fr.base.FRContext;
import com.fr.bi.cube.engine.base.LRUWithKHashMap;
import com.fr.bi.cube.engine.base.NeedRelease;
import com.fr.bi.cube.engine.base.ValueCreater;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.newio.NIOReader;
import com.fr.bi.cube.engine.newio.read.ByteNIOReader;
import com.fr.bi.cube.engine.newio.read.IntNIOReader;
import com.fr.bi.cube.engine.newio.read.LongNIOReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

public class GroupValueIndexReader implements NIOReader<GroupValueIndex>, NeedRelease {

	private LongNIOReader indexReader;

	private IntNIOReader sizeReader;

	private ByteNIOReader dataReader;

	private long cacheSize;

	private static final int MAX_CACHE_SIZE = 1024;
	private LRUWithKHashMap<Long, GroupValueIndex> cache;

	public GroupValueIndexReader(String baseName, long size) {
		this.indexReader = new LongNIOReader(new File(baseName + "_index" + ".fcube"));
		this.sizeReader = new IntNIOReader(new File(baseName + "_size" + ".fcube"));
		this.dataReader = new ByteNIOReader(new File(baseName));
		this.cacheSize = size;
		// Capacity is half the row count below 1024 rows and 256 otherwise: 100 rows give 50, and
		// 5000 rows give 256.
		this.cache = new LRUWithKHashMap<Long, GroupValueIndex>((int) (cacheSize < MAX_CACHE_SIZE ? (cacheSize >> 1) : 256));
	}

	public int getCacheSize() {
		return (int) this.cacheSize;
	}

	// 读取指定索引的变长byte[]
	@Override
	public GroupValueIndex get(final long rowNumber) {
		return cache.get(rowNumber, new ValueCreater<GroupValueIndex>() {
			@Override
			public GroupValueIndex createNewObject() {
				long internalStart = indexReader.get(rowNumber);
				int internalSize = sizeReader.get(rowNumber);
				// A zero-length record means there is no index for this row.
				if(internalSize==0){
					return null;
				}
				byte[] buff = new byte[internalSize];
				for (int i = 0; i < internalSize; i++) {
					buff[i] = dataReader.get(internalStart + i).byteValue();
				}
				GZIPInputStream gis = null;
				ObjectInputStream ois = null;
				ByteArrayInputStream byteArr = null;
				// Read and class errors are logged and fall through to return null, so a broken
				// record looks the same to callers as a missing one.
				try {
					byteArr = new ByteArrayInputStream(buff);
					gis = new GZIPInputStream(byteArr);
					ois = new ObjectInputStream(gis);
					return (GroupValueIndex) ois.readObject();
				} catch (IOException ioex) {
					FRContext.getLogger().error(ioex.getMessage(), ioex);
				} catch (ClassNotFoundException e) {
					FRContext.getLogger().error(e.getMessage(), e);
				} finally {
					// Streams are closed in reverse order of opening, each in its own try, so one
					// failed close does not stop the others.
					if (ois != null) {
						try {
							ois.close();
						} catch (IOException ioex) {

						}
					}
					if (gis != null) {
						try {
							gis.close();
						} catch (IOException ioex) {

						}
					}
					if (byteArr != null) {
						try {
							byteArr.close();
						} catch (IOException ioex) {

						}
					}
					buff = null;
				}
				return null;
			}
		});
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
		cache.release();
	}

	@Override
	public void release() {
		this.clear();
	}

}
