/*
 * Stores Number values as 8-byte doubles in the mapped page buffer, giving the base writer its
 * element width and page step.
 */
package com.fr.bi.cube.engine.newio.write;

import com.fr.bi.cube.engine.newio.NIOConstant;

import java.io.File;

/**
 * Writes double values into a memory-mapped file, 8 bytes a value.
 */
public class DoubleNIOWriter extends AbstractNIOWriter<Number> {

    public DoubleNIOWriter(File f) {
        super(f);
    }

    @Override
    protected int elementBytes() {
        return 8;
    }

    @Override
    protected long getPageStep() {
        return NIOConstant.DOUBLE.PAGE_STEP;
    }

    @Override
    protected void setValue(int index, Number value) {
        // Slot 3 starts at byte 24; a null value is written as NaN.
        buffer.putDouble(index * 8, value == null ? Double.NaN : value.doubleValue());
    }
}
