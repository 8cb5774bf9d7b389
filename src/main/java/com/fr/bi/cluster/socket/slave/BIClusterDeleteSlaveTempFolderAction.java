/*
 * Deletes the cube manager's temporary folder on this node when command 14 arrives, then replies
 * through BIClusterUtils.writeNull; the info array is not read.
 */
package com.fr.bi.cluster.socket.slave;

import com.fr.bi.cluster.socket.SocketAction;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.CubeManager;

import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BIClusterDeleteSlaveTempFolderAction implements SocketAction {

    public static final byte CMD = 14;

    @Override
    public byte getCMD() {
        return CMD;
    }

    @Override
    public void actionCMD(ObjectOutputStream oos, Serializable[] info) {
        CubeManager.getCubeManager().deleteTempFolder();
        // The reply is written only after deleteTempFolder returns, so a reply means the deletion
        // call has finished.
        BIClusterUtils.writeNull(oos);
    }
}
