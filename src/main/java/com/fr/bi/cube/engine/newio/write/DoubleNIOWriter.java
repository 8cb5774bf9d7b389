package com.fr.bi.cube.engine.newio.write;

import com.fr.bi.cube.engine.newio.NIOConstant;

import java.io.File;
import java.nio.DoubleBuffer;
import java.nio.MappedByteBuffer;

/**
 * Writes 8-byte values into a memory-mapped file through a DoubleBuffer view of each page.
 */
public class DoubleNIOWriter extends AbstractNIOWriter<Number> {

    private DoubleBuffer view;

    public DoubleNIOWriter(File f) {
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
    protected void initChild(MappedByteBuffer buffer) {
        view = buffer.asDoubleBuffer();
    }

    @Override
    protected void setValue(int index, Number value) {
        view.put(index, value == null ? Double.NaN : value.doubleValue());
    }

    @Override
    protected void releaseChild() {
        view = null;
    }
}
