package com.fr.bi.cube.engine.newio.write;

import com.fr.bi.cube.engine.newio.NIOConstant;

import java.io.File;
import java.nio.MappedByteBuffer;

/**
 * Writes single bytes into a memory-mapped file, with one buffer per page.
 */
public class ByteNIOWriter extends AbstractNIOWriter<Byte> {

    private MappedByteBuffer buffer;

    public ByteNIOWriter(File f) {
        super(f);
    }

    @Override
    protected long getPageModeValue() {
        return NIOConstant.BYTE.PAGE_MODE_TO_AND_READ_VALUE;
    }

    @Override
    protected long getPageStep() {
        return NIOConstant.BYTE.PAGE_STEP;
    }

    @Override
    protected void initChild(MappedByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    protected void setValue(int index, Byte value) {
        buffer.put(index, value);
    }

    @Override
    protected void releaseChild() {
        buffer = null;
    }
}
