/*
 * Looks up one cube table through the generating or the reading loader, chosen by the request's
 * flag, and writes that table's column information back to the master.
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

/**
 * 表列信息，决策导致gc时
 */
public class BISlaveGetTableDataColumnsDuringGCAction implements SocketAction {
    public static final byte CMD =31;
    @Override
    public byte getCMD() {
        return CMD;
    }

    @Override
    public void actionCMD(ObjectOutputStream out, Serializable[] ops) {
        BITableKey key = (BITableKey) ops[0];
        CubeTable it = null;
        // ops[1] must be a non-null Boolean, because a null value throws on unboxing before any
        // reply is written.
        if ((boolean) ops[1]) {
            it = ClusterCubeGeneratingTableIndexLoader.getInstance().getTableIndex(key);
        } else {
            it = ClusterCubeReadingTableIndexLoader.getInstance().getTableIndex(key);
        }
        BIClusterUtils.writeObject(it.getColumn(), out);
    }


}
