/*
 * Computes one aggregate over a column for a set of rows on a table held by the cluster reading
 * loader. The request carries the table key, an operation code, a GroupValueIndex and the column.
 * The code picks sum, max, min or distinct count, and the single result is written back.
 */
package com.fr.bi.cluster.socket.slave;

import com.fr.bi.cluster.engine.index.loader.ClusterCubeReadingTableIndexLoader;
import com.fr.bi.cluster.socket.SocketAction;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.index.build.CubeTableSource;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.data.BITableKey;

import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BIGetValueFromSlaveAction implements SocketAction {
    public static final byte CMD = 23;
    /**
     * Operation codes the caller places in slot 1; COUNT maps to getDistinctCountValue, not a
     * plain row count.
     */
    public static final byte SUMARY = 0;
    public static final byte MAX = 1;
    public static final byte MIN = 2;
    public static final byte COUNT = 3;

    @Override
    public void actionCMD(ObjectOutputStream oos, Serializable[] info) {
        BITableKey key = (BITableKey) info[0];
        CubeTableSource tableIndex = ClusterCubeReadingTableIndexLoader.getInstance().getTableIndex(key);
        byte command = (byte) info[1];
        GroupValueIndex gvi = (GroupValueIndex) info[2];
        int col = (int) info[3];
        // Only the four codes above write a reply; any other byte leaves the switch without
        // writing.
        switch (command) {
            case SUMARY:
                BIClusterUtils.writeObject(tableIndex.getSUMValue(gvi, col), oos);
                break;
            case MAX:
                BIClusterUtils.writeObject(tableIndex.getMAXValue(gvi, col), oos);
                break;
            case MIN:
                BIClusterUtils.writeObject(tableIndex.getMINValue(gvi, col), oos);
                break;
            case COUNT:
                BIClusterUtils.writeObject(tableIndex.getDistinctCountValue(gvi, col), oos);
                break;
        }
    }

    @Override
    public byte getCMD() {
        return CMD;
    }
}
