/*
 * Sends back the version of a table held by this node, choosing the generating loader when slot 1
 * is true and the reading loader otherwise.
 */
package com.fr.bi.cluster.socket.slave;

import com.fr.bi.cluster.engine.index.loader.ClusterCubeGeneratingTableIndexLoader;
import com.fr.bi.cluster.engine.index.loader.ClusterCubeReadingTableIndexLoader;
import com.fr.bi.cluster.socket.SocketAction;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.index.build.CubeTableSource;
import com.fr.bi.data.BITableKey;

import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BIGetTableVersionFromSlaveAction implements SocketAction {
    public static final byte CMD = 22;

    @Override
    public byte getCMD() {
        return CMD;
    }

    @Override
    public void actionCMD(ObjectOutputStream oos, Serializable[] info) {
        // Only slots 0 and 1 are read: the key picks the table, and the Boolean flag picks which
        // loader is asked for it.
        BITableKey key = (BITableKey) info[0];
        CubeTableSource tableIndex = null;
        boolean isGenerating = (boolean) info[1];
        if (isGenerating) {
            tableIndex = ClusterCubeGeneratingTableIndexLoader.getInstance().getTableIndex(key);
        } else {
            tableIndex = ClusterCubeReadingTableIndexLoader.getInstance().getTableIndex(key);
        }
        // getTableVersion's result is written directly as the whole reply.
        BIClusterUtils.writeObject(tableIndex.getTableVersion(), oos);
    }
}
