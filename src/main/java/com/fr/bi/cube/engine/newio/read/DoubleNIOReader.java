/*
 * Gives AbstractNIOReader 8-byte values and a step of 22, so each mapped page holds 4,194,304
 * doubles, 32 MiB.
 */
package com.fr.bi.cube.engine.newio.read;

import com.fr.bi.cube.engine.newio.NIOConstant;

import java.io.File;

/**
 * Reads double values from a memory-mapped file, 8 bytes a value.
 */
public class DoubleNIOReader extends AbstractNIOReader<Double> {

    public DoubleNIOReader(File f) {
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
    protected Double getValue(Long page, int index) {
        // Example: position 5,000,000 is page 1, slot 805,696, byte 6,445,568.
        return buffers.get(page).getDouble(index * 8);
    }
}
