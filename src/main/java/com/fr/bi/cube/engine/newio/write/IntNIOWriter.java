/*
 * Stores values as 4-byte ints in the mapped page buffer, giving the base writer its element width
 * and page step.
 */
package com.fr.bi.cube.engine.newio.write;

import com.fr.bi.cube.engine.newio.NIOConstant;

import java.io.File;

/**
 * Writes int values into a memory-mapped file, 4 bytes a value.
 */
public class IntNIOWriter extends AbstractNIOWriter<Object> {

    public IntNIOWriter(File f) {
        super(f);
    }

    @Override
    protected int elementBytes() {
        return 4;
    }

    @Override
    protected long getPageStep() {
        return NIOConstant.INTEGER.PAGE_STEP;
    }

    @Override
    protected void setValue(int index, Object value) {
        // Each value must be a non-null Number; intValue truncates fractions, and slot 5 starts at
        // byte 20.
        buffer.putInt(index * 4, ((Number) value).intValue());
    }
}
