/*
 * Writes each string as UTF-8 into a fixed slot of columnSize bytes at rowNumber * columnSize, the
 * layout FixedStringReader reads. A string too long for its slot is cut to max_length characters
 * before it is encoded, and null becomes NULLSTRING.
 */
package com.fr.bi.cube.engine.util.write;

import com.fr.base.FRContext;
import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.newio.NIOWriter;
import com.fr.bi.cube.engine.newio.write.ByteNIOWriter;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class FixedStringWriter implements NIOWriter<String> {

    private int columnSize;
    private ByteNIOWriter byteWriter;

    public FixedStringWriter(File baseFile, int max_length) {
        this.columnSize = max_length * BIBaseConstant.CUBEINDEX.CODE_LEN;
        this.byteWriter = new ByteNIOWriter(baseFile);
    }

    @Override
    public void add(long rowNumber, String value) {
        String str = value;
        byte[] b = null;
        if (str != null) {
            try {
                b = str.getBytes("UTF-8");
                // The error is logged only for row 0, so a bad column size is reported once rather
                // than for every row.
                if (b.length > columnSize) {
                    if (rowNumber == 0) {
                        FRContext.getLogger().error("column_size 获取不正确 无法生成正确索引！！", new Exception("wrong column_size:" + columnSize + ":" + str));
                    }
                    // columnSize / CODE_LEN equals max_length, so the cut counts characters and
                    // the shortened string is encoded again.
                    b = str.substring(0, columnSize / BIBaseConstant.CUBEINDEX.CODE_LEN).getBytes("UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
            }
        }

        // Null input, or a failed encoding at the first getBytes, leaves b null at this point.
        if (b == null) {
            b = BIBaseConstant.CUBEINDEX.NULLSTRING;
        }

        // For example, with columnSize 30, row 4 starts at byte 120; values shorter than the slot
        // write their own bytes and a zero.
        long offset = rowNumber * columnSize;
        int length = b.length;
        for (int i = 0; i < length; i++) {
            byteWriter.add(offset + i, b[i]);
        }
        // The reader stops at a zero byte; the file may end before the rest of the slot.
        if (length < columnSize) {
            byteWriter.add(offset + length, (byte) 0);
        }
    }

    @Override
    public void clear() {
        if (byteWriter != null) {
            byteWriter.clear();
            byteWriter = null;
        }
    }

    /**
     * save does no work here; byteWriter receives each byte as add is called.
     */
    @Override
    public void save() {
    }

    /**
     * 得到基本文件夹
     */
    @Override
    public File getBaseFile() {
        return byteWriter.getBaseFile();
    }
}
