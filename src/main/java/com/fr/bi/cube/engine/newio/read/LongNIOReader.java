/*
 * Gives AbstractNIOReader 8-byte values and a step of 22, so each mapped page holds 4,194,304
 * longs, 32 MiB.
 */
package com.fr.bi.cube.engine.newio.read;

import com.fr.bi.cube.engine.newio.NIOConstant;

import java.io.File;

/**
 * Reads long values from a memory-mapped file, 8 bytes a value.
 */
public class LongNIOReader extends AbstractNIOReader<Long> {

    public LongNIOReader(File f) {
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
    protected Long getValue(Long page, int index) {
        // Example: position 4,194,305 is page 1, slot 1, byte 8.
        return buffers.get(page).getLong(index * 8);
    }
}
