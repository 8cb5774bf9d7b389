/*
 * Handles command 15 by emptying five index holders on this node: the cube index manager, the
 * generating and default table index managers, and both cluster index loaders. It then sends a
 * reply and does not read the info array.
 */
package com.fr.bi.cluster.socket.slave;

import com.fr.bi.cluster.engine.index.loader.ClusterCubeGeneratingTableIndexLoader;
import com.fr.bi.cluster.engine.index.loader.ClusterCubeReadingTableIndexLoader;
import com.fr.bi.cluster.socket.SocketAction;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.index.build.DefaultTableIndexManager;
import com.fr.bi.cube.engine.index.build.GeneratingTableIndexManager;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;

import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BIClusterReleaseAllIndexAction implements SocketAction {
    public static final byte CMD = 15;

    @Override
    public byte getCMD() {
        return CMD;
    }

    @Override
    public void actionCMD(ObjectOutputStream oos, Serializable[] info) {
        //从资源容器中移除已经被缓存的索引
        CubeIndexManager.getInstance().releaseAll();
        GeneratingTableIndexManager.getInstance().releaseAll();
        DefaultTableIndexManager.getInstance().releaseAll();
        ClusterCubeGeneratingTableIndexLoader.getInstance().releaseAll();
        ClusterCubeReadingTableIndexLoader.getInstance().releaseAll();
        // The reply goes out only after all five releaseAll calls return; if one throws, the later
        // ones are skipped and no reply is written.
        BIClusterUtils.writeNull(oos);
    }
}
