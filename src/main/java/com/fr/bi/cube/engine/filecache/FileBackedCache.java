/*
 * Keeps a list of items on disk: add appends each entry's bytes to a temp file in the cache
 * directory via a ByteArrayWriter. getItem reads them back via a ByteArrayReader and deserializes
 * the GZIP-compressed object. The item count is the shared index, and both methods lock on the
 * instance. Release clears the writer and reader but not the count.
 */
package com.fr.bi.cube.engine.filecache;

import com.fr.base.FRContext;
import com.fr.bi.cube.engine.base.NeedRelease;
import com.fr.bi.cube.engine.util.write.BytesSource;
import com.fr.bi.cube.engine.util.write.ByteArrayWriter;
import com.fr.file.CacheManager;
import com.fr.stable.core.UUID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

public class FileBackedCache<T extends BytesSource> implements NeedRelease{
    private File file;
    private ByteArrayWriter segments;
    private ByteArrayReader blockCache;
    private int count = 0;
    public FileBackedCache(){
        this.file = newCacheFile();
        this.file.deleteOnExit();
        this.segments = new ByteArrayWriter(this.file.getAbsolutePath());
    }


    /**
     * Draws random UUID names in the cache directory until one does not name an existing file; no
     * file is created here.
     */
    private static File newCacheFile() {
        synchronized (FileBackedCache.class){
            File cacheFile = null;

            while (cacheFile == null || cacheFile.isFile()){
                cacheFile = new File(CacheManager.getInstance().getCacheDirectory(), UUID.randomUUID().toString());
            }
            return cacheFile;
        }

    }
    public void clearCache(){
        if (blockCache != null){
            this.blockCache.clear();
        }
        if (segments != null){
            this.segments.clear();
        }
    }

    /**
     * Rejects indexes outside [0, count) with ArrayIndexOutOfBoundsException; on a read or
     * class-loading failure the error is logged and null is returned. Stored bytes must be a GZIP
     * stream of a serialized object.
     */
    public T getItem(long index) {
        synchronized (this){
            if (index < this.count && index >= 0){
                ObjectInputStream ois = null;
                GZIPInputStream gzipin = null;
                ByteArrayInputStream bis = null;
                T value = null;
                try {
                    // Created lazily, sized to the current count.
                    if (this.blockCache == null){
                        this.blockCache = new ByteArrayReader(this.file.getAbsolutePath(), this.count);
                    }
                    byte[] b = blockCache.get(index);
                    bis = new ByteArrayInputStream(b);
                    gzipin = new GZIPInputStream(bis);
                    ois = new ObjectInputStream(gzipin);
                    value = (T)ois.readObject();
                } catch (IOException e) {
                    FRContext.getLogger().error(e.getMessage(), e);
                    return null;
                } catch (ClassNotFoundException e) {
                    FRContext.getLogger().error(e.getMessage(), e);
                    return null;
                }finally {
                    try {
                        if (ois != null){
                            ois.close();
                        }
                    } catch (IOException e) {

                    }
                    try {
                        if (gzipin != null){
                            gzipin.close();
                        }
                    } catch (IOException e) {

                    }
                    try {
                        if (bis != null){
                            bis.close();
                        }
                    } catch (IOException e) {

                    }
                }
                return value;
            }
            throw new ArrayIndexOutOfBoundsException((int)index);
        }


    }
    
    public void add(T entry){
        synchronized (this){
            // Post-increment stores at the old count: on an empty cache the entry lands at index 0
            // and count becomes 1. A null entry is written as null bytes.
            this.segments.add(this.count++, (entry==null) ? null : entry.getBytes());
            if (this.blockCache != null){
                this.blockCache.clear();
            }
            // Rebuilt after each add so the reader's size matches the new count.
            this.blockCache = new ByteArrayReader(this.file.getAbsolutePath(), this.count);
        }

    }

    public File getFile(){
        return this.file;
    }

    public int getSize() {
        return this.count;
    }


    @Override
    public void release() {
        clearCache();
    }

    /**
     * Only the count is reset: later adds write from index 0 again, and earlier indexes are
     * rejected until re-added; the writer, reader and file are left untouched.
     */
    public void clear() {
        synchronized (this){
            this.count = 0;
        }
    }
}
