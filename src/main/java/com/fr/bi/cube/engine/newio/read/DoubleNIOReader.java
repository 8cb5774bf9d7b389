package com.fr.bi.cube.engine.newio.read;

import com.fr.bi.cube.engine.newio.NIOConstant;

import java.io.File;
import java.nio.DoubleBuffer;
import java.nio.MappedByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads 8-byte values from a memory-mapped file through a DoubleBuffer view of each page.
 */
public class DoubleNIOReader extends AbstractNIOReader<Double> {

    private Map<Long, DoubleBuffer> views = new ConcurrentHashMap<Long, DoubleBuffer>();

    public DoubleNIOReader(File f) {
        super(f);
    }

    @Override
    protected int elementBytes() {
        return 8;
    }

    @Override
    protected long getPageModeValue() {
        return NIOConstant.DOUBLE.PAGE_MODE_TO_AND_READ_VALUE;
    }

    @Override
    protected long getPageStep() {
        return NIOConstant.DOUBLE.PAGE_STEP;
    }

    @Override
    protected Double getValue(Long page, int index) {
        return views.get(page).get(index);
    }

    @Override
    protected void initChild(Long page, MappedByteBuffer buffer) {
        views.put(page, buffer.asDoubleBuffer());
    }

    @Override
    protected void releaseChild() {
        views.clear();
    }
}
