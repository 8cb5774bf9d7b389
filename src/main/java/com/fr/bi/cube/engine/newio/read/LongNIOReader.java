package com.fr.bi.cube.engine.newio.read;

import com.fr.bi.cube.engine.newio.NIOConstant;

import java.io.File;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads 8-byte values from a memory-mapped file through a LongBuffer view of each page.
 */
public class LongNIOReader extends AbstractNIOReader<Long> {

    private Map<Long, LongBuffer> views = new ConcurrentHashMap<Long, LongBuffer>();

    public LongNIOReader(File f) {
        super(f);
    }

    @Override
    protected int elementBytes() {
        return 8;
    }

    @Override
    protected long getPageModeValue() {
        return NIOConstant.LONG.PAGE_MODE_TO_AND_READ_VALUE;
    }

    @Override
    protected long getPageStep() {
        return NIOConstant.LONG.PAGE_STEP;
    }

    @Override
    protected Long getValue(Long page, int index) {
        return views.get(page).get(index);
    }

    @Override
    protected void initChild(Long page, MappedByteBuffer buffer) {
        views.put(page, buffer.asLongBuffer());
    }

    @Override
    protected void releaseChild() {
        views.clear();
    }
}
