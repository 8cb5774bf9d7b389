/*
 * Writes variable-length byte arrays into the three files that ByteArrayReader reads. For each row
 * it records where the bytes start and how many there are, then writes the bytes at the running
 * dataOffset. save and clear pass through to all three writers.
 */
package com.fr.bi.cube.engine.util.write;

import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.newio.NIOWriter;
import com.fr.bi.cube.engine.newio.write.ByteNIOWriter;
import com.fr.bi.cube.engine.newio.write.IntNIOWriter;
import com.fr.bi.cube.engine.newio.write.LongNIOWriter;

import java.io.File;

public class ByteArrayWriter implements NIOWriter<byte[]> {

    protected LongNIOWriter indexWriter;
    protected IntNIOWriter sizeWriter;
    protected ByteNIOWriter dataWriter;
    /**
     * Next free position in the data file; it only grows, so records are laid out in the order add
     * is called.
     */
    protected long dataOffset = 0L;

    public ByteArrayWriter(String baseName) {
        indexWriter = new LongNIOWriter(new File(baseName + "_index" + ".fcube"));
        sizeWriter = new IntNIOWriter(new File(baseName + "_size" + ".fcube"));
        dataWriter = new ByteNIOWriter(new File(baseName));
    }

    /**
     * 写入
     *
     */
    @Override
    public void add(long offset, byte[] obj) {
        byte[] bytes = obj;
        if (bytes == null) {
            bytes = BIBaseConstant.CUBEINDEX.NULLBYTES;
        }
        int size = bytes.length;
        // Adding 3 bytes for row 0 and then 5 bytes for row 1 stores starts 0 and 3 with sizes 3
        // and 5, leaving dataOffset at 8.
        long tempDataOffset = dataOffset;
        indexWriter.add(offset, tempDataOffset);
        sizeWriter.add(offset, size);
        //write bytes to dataWriter
        for (int i = 0; i < size; i++) {
            dataWriter.add(tempDataOffset + i, bytes[i]);
        }
        dataOffset += size;
    }

    @Override
    public void clear() {
        indexWriter.clear();
        sizeWriter.clear();
        dataWriter.clear();
    }

    @Override
    public void save() {
        indexWriter.save();
        sizeWriter.save();
        dataWriter.save();
    }

    /**
     * 得到基本文件夹
     *
     */
    @Override
    public File getBaseFile() {
        return dataWriter.getBaseFile();
    }
}
