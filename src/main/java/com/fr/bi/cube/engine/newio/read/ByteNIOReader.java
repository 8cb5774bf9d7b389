/*
 * Reads single bytes from a file through memory-mapped pages handled by `AbstractNIOReader`,
 * supplying the byte-specific page constants. Each value is read from the buffer mapped for its
 * page, at an offset within that page.
 */
package com.fr.bi.cube.engine.newio.read;

import com.fr.bi.cube.engine.newio.NIOConstant;

import java.io.File;
import java.nio.MappedByteBuffer;

public class ByteNIOReader extends AbstractNIOReader<Byte> {


    public ByteNIOReader(File f) {
        super(f);
    }

    @Override
    protected long getPageModeValue() {
        return NIOConstant.BYTE.PAGE_MODE_TO_AND_READ_VALUE;
    }

    @Override
    protected Byte getValue(Long page, int index) {
        return buffers.get(page).get(index);
    }

    @Override
    protected long getPageStep() {
        return NIOConstant.BYTE.PAGE_STEP;
    }

    /**
     * Byte pages need no extra setup or teardown, so this hook and `initChild` below are both
     * empty.
     */
    @Override
    protected void releaseChild() {

    }

    @Override
    protected void initChild(Long page, MappedByteBuffer mapperBuffer) {

    }
}
