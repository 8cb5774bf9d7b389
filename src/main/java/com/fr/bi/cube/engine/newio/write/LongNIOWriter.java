/*
 * Stores Long values as 8-byte longs in the mapped page buffer, giving the base writer its element
 * width and page step.
 */
package com.fr.bi.cube.engine.newio.write;

import com.fr.bi.cube.engine.newio.NIOConstant;

import java.io.File;

/**
 * Writes long values into a memory-mapped file, 8 bytes a value.
 */
public class LongNIOWriter extends AbstractNIOWriter<Long> {

    public LongNIOWriter(File f) {
        super(f);
    }

    @Override
    protected int elementBytes() {
        return 8;
    }

    @Override
    protected long getPageStep() {
        return NIOConstant.LONG.PAGE_STEP;
    }

    @Override
    protected void setValue(int index, Long value) {
        // The value is unboxed, so it must not be null; slot 2 starts at byte 16.
        buffer.putLong(index * 8, value);
    }
}
