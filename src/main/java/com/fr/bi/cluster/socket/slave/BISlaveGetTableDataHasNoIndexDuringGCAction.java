/*
 * Handles a master request by resolving a cube table through the generating or the reading loader
 * that the flag picks, and then always writes null as the reply.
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

public class BISlaveGetTableDataHasNoIndexDuringGCAction implements SocketAction {
    public static final byte CMD =32;
    @Override
    public byte getCMD() {
        return CMD;
    }

    @Override
    public void actionCMD(ObjectOutputStream out, Serializable[] serializables) {
        BITableKey key = (BITableKey) serializables[0];
        boolean isGeneratingIndex = (boolean) serializables[1];
        CubeTable it = null;
        // The lookup still runs, so whatever loading the loader does for this key happens even
        // though nothing about the table is sent back.
        if (isGeneratingIndex) {
            it = ClusterCubeGeneratingTableIndexLoader.getInstance().getTableIndex(key);
        } else {
            it = ClusterCubeReadingTableIndexLoader.getInstance().getTableIndex(key);
        }
        BIClusterUtils.writeObject(null, out);
    }
}
