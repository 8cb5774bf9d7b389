/*
 * Streams one file from a table's cube directory back to the caller. The table is resolved through
 * CubeIndexManager, its directory is read from CubeTableIndexCache, and the requested suffix is
 * appended. A Boolean goes first: false ends the exchange, and true is followed by the file's
 * chunks.
 */
package com.fr.bi.cluster.socket.slave;

import com.fr.bi.cluster.socket.SocketAction;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.build.CubeTableSource;
import com.fr.bi.cube.engine.index.build.CubeTableIndexCache;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.data.BITableKey;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class BIGetFileFromSlaveAction implements SocketAction {
    public static final byte CMD = 35;

    @Override
    public byte getCMD() {
        return CMD;
    }

    @Override
    public void actionCMD(ObjectOutputStream oos, Serializable[] info) {
        BITableKey key = (BITableKey) info[0];
        CubeTableSource tableIndex = CubeIndexManager.getInstance().getTableIndex(key);
        String ext = (String) info[1];
        // The table index must be a CubeTableIndexCache, otherwise this cast throws before any
        // reply is written.
        String dirPath = ((CubeTableIndexCache) tableIndex).getDirPath();
        // dirPath + ext is plain string concatenation; no separator is inserted between them.
        File file = new File(dirPath + ext);
        if (isUnderDir(dirPath, file) && file.exists()) {
            BIClusterUtils.writeObject(true, oos);
        } else {
            BIClusterUtils.writeObject(false, oos);
            return;
        }
        // the file is sent in chunks of at most 16 MB, each preceded by its length; a length of 0 ends the transfer
        FileChannel inchannel = null;
        try {
            inchannel = new RandomAccessFile(file, "r").getChannel();
            long writeScale = 0;
            long fileLength = inchannel.size();
            // 16777216 bytes is 16 MB, which fits in an int array size. Example: a 41943040-byte
            // file goes out as 16777216, 16777216 and 8388608 bytes, then 0; an empty file sends
            // only the 0.
            long DOWNMAXSIDE = 16777216L;
            while (true) {
                if (writeScale == fileLength) {
                    break;
                }
                long preLength = fileLength - writeScale;
                long readLen = Math.min(preLength, DOWNMAXSIDE);
                byte[] cacheBuff = new byte[new Long(readLen).intValue()];
                // Each chunk is mapped read-only at its offset and copied byte by byte into the
                // array before it is written.
                MappedByteBuffer map = inchannel.map(FileChannel.MapMode.READ_ONLY, writeScale, readLen);
                for (int i = 0; i < readLen; i++) {
                    cacheBuff[i] = map.get(i);
                }
                writeScale += readLen;
                oos.writeInt(cacheBuff.length);
                oos.flush();
                oos.write(cacheBuff);
                oos.flush();
                // un_map is called on each mapping once its bytes are sent and before the next
                // chunk is mapped.
                BIBaseUtils.un_map(map);
            }
            oos.writeInt(0);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inchannel != null) inchannel.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Compares canonical paths, which resolve . and .. segments. The file passes only if it is the
     * directory itself or lies below it. Example: dirPath /cube/t1 with ext /../t2/x resolves to
     * /cube/t2/x, which lacks the /cube/t1/ prefix, so false is returned. Adding the separator
     * keeps a sibling such as /cube/t10 from matching. An IOException yields false.
     */
    private static boolean isUnderDir(String dirPath, File file) {
        try {
            String base = new File(dirPath).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
