package com.fr.bi.cube.engine.newio.write;

import com.fr.bi.cube.engine.newio.NIOConstant;

import java.io.File;

/**
 * Writes single bytes into a memory-mapped file, with one buffer per page.
 */
public class ByteNIOWriter extends AbstractNIOWriter<Byte> {

    public ByteNIOWriter(File f) {
        super(f);
    }

    @Override
    protected long getPageStep() {
        return NIOConstant.BYTE.PAGE_STEP;
    }

    @Override
    protected void setValue(int index, Byte value) {
        buffer.put(index, value);
    }
}
