package com.fr.bi.cube.engine.newio.read;

import com.fr.bi.cube.engine.newio.NIOReadWriter;
import com.fr.bi.cube.engine.newio.NIOReader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads a cube file through read-only memory maps, one map per page of 2^getPageStep() values,
 * mapped on first use. clear() drops the maps; a later get maps the pages again, so a cleared
 * reader can still be used.
 */
public abstract class AbstractNIOReader<T> extends NIOReadWriter implements NIOReader<T> {

    protected File baseFile;

    protected Map<Long, MappedByteBuffer> buffers = new ConcurrentHashMap<Long, MappedByteBuffer>();

    public AbstractNIOReader(File f) {
        this.baseFile = f;
    }

    @Override
    public final synchronized T get(long index) {
        Long page = index >> getPageStep();
        if (!buffers.containsKey(page)) {
            initPage(page);
        }
        return getValue(page, (int) (index & getPageModeValue()));
    }

    /**
     * Maps the page's bytes, cut at the end of the file. A page that starts at or past the end
     * throws, so reading past the written values fails.
     */
    private synchronized void initPage(Long page) {
        if (buffers.containsKey(page)) {
            return;
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(baseFile, "r");
            FileChannel channel = raf.getChannel();
            long start = (page << getPageStep()) * elementBytes();
            long size = Math.min(channel.size() - start, (1L << getPageStep()) * elementBytes());
            if (size <= 0) {
                throw new IndexOutOfBoundsException("page " + page + " is past the end of " + baseFile);
            }
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, start, size);
            // The view of the page is made before the page is published to other threads.
            initChild(page, buffer);
            buffers.put(page, buffer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // A mapping stays valid after its channel is closed.
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Bytes taken by one value.
     */
    protected int elementBytes() {
        return 1;
    }

    protected long getPageModeValue() {
        return (1L << getPageStep()) - 1;
    }

    /**
     * Reads the value at a position within the page, from buffers.get(page).
     */
    protected abstract T getValue(Long page, int index);

    protected void initChild(Long page, MappedByteBuffer buffer) {
    }

    @Override
    protected void initChild() {
    }

    @Override
    protected void releaseChild() {
    }

    /**
     * Drops the page maps; the memory is given back once they are collected. They are not
     * unmapped at once, because another thread may still be reading from them.
     */
    @Override
    public synchronized void clear() {
        releaseChild();
        buffers.clear();
    }
}
