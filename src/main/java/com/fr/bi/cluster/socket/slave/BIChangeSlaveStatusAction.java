/*
 * Applies a cluster status byte sent to this node to the shared CubeIndexManager, then replies
 * through BIClusterUtils.writeNull.
 */
package com.fr.bi.cluster.socket.slave;

import com.fr.bi.cluster.socket.SocketAction;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;

import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BIChangeSlaveStatusAction implements SocketAction {
    public static final byte CMD = 13;

    @Override
    public byte getCMD() {
        return CMD;
    }

    @Override
    public void actionCMD(ObjectOutputStream oos, Serializable[] info) {
        // The cast unboxes a Byte, so the sender must put a Byte in slot 0; an Integer there
        // throws ClassCastException.
        byte status = (byte) info[0];
        CubeIndexManager.getInstance().setStatus(status);
        BIClusterUtils.writeNull(oos);
    }
}
