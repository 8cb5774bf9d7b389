package com.fr.bi.cube.engine.newio.write;

import com.fr.bi.cube.engine.newio.NIOConstant;

import java.io.File;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;

/**
 * Writes 8-byte values into a memory-mapped file through a LongBuffer view of each page.
 */
public class LongNIOWriter extends AbstractNIOWriter<Long> {

    private LongBuffer view;

    public LongNIOWriter(File f) {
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
    protected void initChild(MappedByteBuffer buffer) {
        view = buffer.asLongBuffer();
    }

    @Override
    protected void setValue(int index, Long value) {
        view.put(index, value);
    }

    @Override
    protected void releaseChild() {
        view = null;
    }
}
