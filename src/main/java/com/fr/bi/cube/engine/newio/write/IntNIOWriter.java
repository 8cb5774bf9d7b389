package com.fr.bi.cube.engine.newio.write;

import com.fr.bi.cube.engine.newio.NIOConstant;

import java.io.File;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;

/**
 * Writes 4-byte values into a memory-mapped file through an IntBuffer view of each page.
 */
public class IntNIOWriter extends AbstractNIOWriter<Object> {

    private IntBuffer view;

    public IntNIOWriter(File f) {
        super(f);
    }

    @Override
    protected int elementBytes() {
        return 4;
    }

    @Override
    protected long getPageModeValue() {
        return NIOConstant.INTEGER.PAGE_MODE_TO_AND_READ_VALUE;
    }

    @Override
    protected long getPageStep() {
        return NIOConstant.INTEGER.PAGE_STEP;
    }

    @Override
    protected void initChild(MappedByteBuffer buffer) {
        view = buffer.asIntBuffer();
    }

    @Override
    protected void setValue(int index, Object value) {
        view.put(index, ((Number) value).intValue());
    }

    @Override
    protected void releaseChild() {
        view = null;
    }
}
