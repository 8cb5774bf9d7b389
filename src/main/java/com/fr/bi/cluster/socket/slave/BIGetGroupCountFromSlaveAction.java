/*
 * Reports how many groups each column of a table has. Slot 1 picks the loader: true takes the
 * table from the generating loader and false from the reading loader. The counts are collected
 * into one array and sent in a single reply.
 */
package com.fr.bi.cluster.socket.slave;

import com.fr.bi.cluster.engine.index.loader.ClusterCubeGeneratingTableIndexLoader;
import com.fr.bi.cluster.engine.index.loader.ClusterCubeReadingTableIndexLoader;
import com.fr.bi.cluster.socket.SocketAction;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.data.BITableKey;

import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BIGetGroupCountFromSlaveAction implements SocketAction {
    public static final byte CMD = 18;

    @Override
    public void actionCMD(ObjectOutputStream oos, Serializable[] info) {
        BITableKey key = (BITableKey) info[0];
        CubeTable tableIndex = null;
        boolean isGenerating = (boolean) info[1];
        if (isGenerating) {
            tableIndex = ClusterCubeGeneratingTableIndexLoader.getInstance().getTableIndex(key);
        } else {
            tableIndex = ClusterCubeReadingTableIndexLoader.getInstance().getTableIndex(key);
        }
        // The master keeps the group count of each column.
        int[] groupCount = new int[tableIndex.getColumn().length];
        for (int i = 0; i < groupCount.length; i++) {
            groupCount[i] = tableIndex.getGroupCount(i);
        }
        BIClusterUtils.writeObject(groupCount, oos);
    }

    @Override
    public byte getCMD() {
        return CMD;
    }
}
