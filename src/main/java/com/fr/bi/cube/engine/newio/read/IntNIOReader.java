/*
 * Gives AbstractNIOReader 4-byte values and a step of 23, so each mapped page holds 8,388,608
 * ints, 32 MiB.
 */
package com.fr.bi.cube.engine.newio.read;

import com.fr.bi.cube.engine.newio.NIOConstant;

import java.io.File;

/**
 * Reads int values from a memory-mapped file, 4 bytes a value.
 */
public class IntNIOReader extends AbstractNIOReader<Integer> {

    public IntNIOReader(File f) {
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
    protected Integer getValue(Long page, int index) {
        // Example: position 10,000,000 is page 1, slot 1,611,392, byte 6,445,568.
        return buffers.get(page).getInt(index * 4);
    }
}
