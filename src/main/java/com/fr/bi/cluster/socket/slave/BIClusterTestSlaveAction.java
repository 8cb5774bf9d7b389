/*
 * Answers a cluster test: it records on BIClusterManager the master and current project sent in
 * the request, then replies with the string "true".
 */
package com.fr.bi.cluster.socket.slave;

import com.fr.bi.cluster.BIClusterManager;
import com.fr.bi.cluster.socket.SocketAction;
import com.fr.bi.cluster.utils.BIClusterUtils;

import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 测试集群Action
 */
public class BIClusterTestSlaveAction implements SocketAction {
    public static final byte CMD = 16;

    @Override
    public byte getCMD() {
        return CMD;
    }

    @Override
    public void actionCMD(ObjectOutputStream oos, Serializable[] info) {
        String master = (String) info[0];
        String project = (String) info[1];
        // The master is set before the project, and both are set before the reply goes out.
        BIClusterManager.getInstance().setMaster(master);
        BIClusterManager.getInstance().setCurrentProject(project);
        // The reply is the String "true", not a Boolean like the flag BIGetFileFromSlaveAction
        // sends.
        BIClusterUtils.writeObject("true", oos);
    }
}
