package com.fr.bi.cube.engine.newio.read;

import com.fr.bi.cube.engine.newio.NIOConstant;

import java.io.File;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads 4-byte values from a memory-mapped file through an IntBuffer view of each page.
 */
public class IntNIOReader extends AbstractNIOReader<Integer> {

    private Map<Long, IntBuffer> views = new ConcurrentHashMap<Long, IntBuffer>();

    public IntNIOReader(File f) {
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
    protected Integer getValue(Long page, int index) {
        return views.get(page).get(index);
    }

    @Override
    protected void initChild(Long page, MappedByteBuffer buffer) {
        views.put(page, buffer.asIntBuffer());
    }

    @Override
    protected void releaseChild() {
        views.clear();
    }
}
