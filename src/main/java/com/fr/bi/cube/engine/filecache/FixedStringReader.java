/*
 * Reads the fixed-width strings that FixedStringWriter writes: row r occupies columnSize bytes
 * starting at r * columnSize, where columnSize is maxLength * CODE_LEN. get copies bytes until it
 * meets a zero byte, the slot end or a read failure, then decodes them as UTF-8. It keeps the last
 * row and its string, so a repeated call for the same row skips the read.
 */
package com.fr.bi.cube.engine.filecache;

import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.newio.NIOReader;
import com.fr.bi.cube.engine.newio.read.ByteNIOReader;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class FixedStringReader implements NIOReader<String> {

    private int columnSize;
    private ByteNIOReader byteReader;
    /**
     * -1 never matches a row number, so the first get always reads from the file.
     */
    private transient long lastKey = -1;
    private transient String lastValue;

    public FixedStringReader(File baseFile, int maxLength) {
        this.columnSize = maxLength * BIBaseConstant.CUBEINDEX.CODE_LEN;
        this.byteReader = new ByteNIOReader(baseFile);
    }

    @Override
    public String get(long rowNumber) {
        if (rowNumber == lastKey) {
            return lastValue;
        }
        long offset = rowNumber * columnSize;
        byte[] buff = new byte[columnSize];
        int i;
        for (i = 0; i < columnSize; i++) {
            //有可能所有的偏移量都要读完，那个时候抛异常就是抛到这里
            try {
                byte b = byteReader.get(offset + i).byteValue();
                if ((char) b == '\0') {
                    break;
                } else {
                    buff[i] = b;
                }
            } catch (Exception e) {
                break;
            }
        }
        byte[] b = new byte[i];
        //复制一下
        System.arraycopy(buff, 0, b, 0, i);
        String str = null;
        // A lone byte equal to -1 decodes to null instead of a string.
        if (b.length != 1 || (char) b[0] != (char) (-1)) {
            try {
                str = new String(b, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                str = new String(b);
            }
        }
        lastValue = str;
        lastKey = rowNumber;
        return str;
    }

    public int getMaxLength() {
        return 0;
    }

    @Override
    public void clear() {
        if (byteReader != null) {
            byteReader.clear();
            byteReader = null;
        }
    }

    public void releaseResources() {
        clear();
    }
}
