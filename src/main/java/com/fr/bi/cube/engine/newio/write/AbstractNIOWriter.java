package com.fr.bi.cube.engine.newio.write;

import com.fr.bi.cube.engine.newio.NIOReadWriter;
import com.fr.bi.cube.engine.newio.NIOWriter;
import com.fr.bi.cube.engine.utils.BIBaseUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes values at any position of a cube file through read-write memory maps, one per page,
 * which grow the file as they are mapped. The file is opened at the first add and is never cut
 * below the length it had then; clear() saves, unmaps and cuts the unwritten slack of the last
 * page.
 */
public abstract class AbstractNIOWriter<T> extends NIOReadWriter implements NIOWriter<T> {

    protected File baseFile;

    private RandomAccessFile raf;

    private FileChannel channel;

    private long initialLength;

    /**
     * One past the last byte written.
     */
    private long writtenEnd;

    protected Map<Long, MappedByteBuffer> buffers = new HashMap<Long, MappedByteBuffer>();

    private long currentPage = -1;

    /**
     * The buffer of the current page, the one setValue writes to.
     */
    protected MappedByteBuffer buffer;

    public AbstractNIOWriter(File f) {
        this.baseFile = f;
    }

    @Override
    public void add(long index, T value) {
        long page = index >> getPageStep();
        if (page != currentPage) {
            initPage(page);
        }
        setValue((int) (index & getPageModeValue()), value);
        writtenEnd = Math.max(writtenEnd, (index + 1) * elementBytes());
    }

    private void initPage(long page) {
        MappedByteBuffer buffer = buffers.get(page);
        try {
            if (buffer == null) {
                if (channel == null) {
                    File parent = baseFile.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    raf = new RandomAccessFile(baseFile, "rw");
                    channel = raf.getChannel();
                    initialLength = channel.size();
                }
                long pageBytes = (1L << getPageStep()) * elementBytes();
                buffer = channel.map(FileChannel.MapMode.READ_WRITE, page * pageBytes, pageBytes);
                buffers.put(page, buffer);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        this.buffer = buffer;
        currentPage = page;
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
     * Writes a value at a position within the current page.
     */
    protected abstract void setValue(int index, T value);

    @Override
    protected void initChild() {
    }

    @Override
    protected void releaseChild() {
        buffer = null;
    }

    @Override
    public void save() {
        for (MappedByteBuffer buffer : buffers.values()) {
            buffer.force();
        }
    }

    @Override
    public void clear() {
        if (channel == null) {
            return;
        }
        save();
        releaseChild();
        for (MappedByteBuffer buffer : buffers.values()) {
            BIBaseUtils.un_map(buffer);
        }
        buffers.clear();
        currentPage = -1;
        try {
            channel.truncate(Math.max(initialLength, writtenEnd));
            raf.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            channel = null;
            raf = null;
        }
    }

    @Override
    public File getBaseFile() {
        return baseFile;
    }
}
