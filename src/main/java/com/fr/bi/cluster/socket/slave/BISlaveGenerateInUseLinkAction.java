/*
 * Starts building in-use link indexes for a set of column field keys on a background thread and
 * replies null to the master right away. Each key becomes one loader task sharing the force flag,
 * and all the tasks run together. The outcome reaches the master later as a message followed by a
 * status change.
 */
package com.fr.bi.cluster.socket.slave;

import com.fr.bi.cluster.BIClusterManager;
import com.fr.bi.cluster.engine.index.loader.ClusterLinkedInUseIndexLoader;
import com.fr.bi.cluster.socket.SocketAction;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.store.ColumnFieldKey;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BISlaveGenerateInUseLinkAction implements SocketAction {
    public static final byte CMD = 30;

    @Override
    public byte getCMD() {
        return CMD;
    }

    @Override
    public void actionCMD(final ObjectOutputStream out, final Serializable[] ops) {
        // Unlike the basic-link action, no packs are passed, and the request holds only the key
        // set and the force flag.
        final Set<ColumnFieldKey> tableSet = (Set<ColumnFieldKey>) ops[0];
        final boolean forceGenerate = (boolean) ops[1];
        new Thread() {
            @Override
            public void run() {
                List<ClusterLinkedInUseIndexLoader> list = new ArrayList<ClusterLinkedInUseIndexLoader>();
                for (ColumnFieldKey key : tableSet) {
                    list.add(new ClusterLinkedInUseIndexLoader(key, forceGenerate));
                }
                try {
                    CubeEngineUtils.invokeAllDetailTasks(list);
                    BIClusterUtils.tellMasterMsg(BIClusterManager.getInstance().getCurrentProject() + "使用中关联生成完成");
                } catch (InterruptedException e) {
                    BIClusterUtils.tellMasterMsg(BIClusterManager.getInstance().getCurrentProject() + "使用中关联生成失败");
                    e.printStackTrace();
                } finally {
                    // Because this runs in finally, status byte 6 reaches the master after
                    // success, after interruption, or after any other exception that ends the
                    // thread.
                    BIClusterUtils.tellMasterSlaveStatusChange(BIClusterManager.getInstance().getCurrentProject(), (byte) 6);
                }
            }

        }.start();
        BIClusterUtils.writeNull(out);
    }

}
