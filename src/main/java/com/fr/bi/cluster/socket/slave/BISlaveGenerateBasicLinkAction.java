/*
 * Starts building basic link indexes for a set of tables on a background thread and replies to the
 * master at once. One loader task is made per table key, and all of them share the same packs and
 * force flag. The tasks are run together, and the master learns the outcome later through a
 * message followed by a status change.
 */
package com.fr.bi.cluster.socket.slave;

import com.fr.bi.aconfig.BIBusiPack;
import com.fr.bi.cluster.BIClusterManager;
import com.fr.bi.cluster.engine.index.loader.ClusterLinkedBasicIndexLoader;
import com.fr.bi.cluster.socket.SocketAction;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableKey;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BISlaveGenerateBasicLinkAction implements SocketAction {
    public static final byte CMD = 28;

    @Override
    public byte getCMD() {
        return CMD;
    }

    @Override
    public void actionCMD(final ObjectOutputStream out, final Serializable[] ops) {

        final BIBusiPack[] packs = (BIBusiPack[]) ops[0];
        final Set<BITableKey> tableSet = (Set<BITableKey>) ops[1];
        final boolean forceGenerate = (boolean) ops[2];
        // The reply below is written before this thread finishes, so its "true" does not mean the
        // links were built.
        new Thread() {
            @Override
            public void run() {
                List<ClusterLinkedBasicIndexLoader> list = new ArrayList<ClusterLinkedBasicIndexLoader>();
                for (BITableKey key : tableSet) {
                    list.add(new ClusterLinkedBasicIndexLoader(packs, key, forceGenerate));
                }
                try {
                    CubeEngineUtils.invokeAllDetailTasks(list);
                    BIClusterUtils.tellMasterMsg(BIClusterManager.getInstance().getCurrentProject() + "基础关联生成完成");
                } catch (InterruptedException e) {
                    BIClusterUtils.tellMasterMsg(BIClusterManager.getInstance().getCurrentProject() + "基础关联生成失败");
                    e.printStackTrace();
                } finally {
                    // Because this is in finally, status byte 6 is sent after success, after
                    // interruption, and also when any other exception ends the thread.
                    BIClusterUtils.tellMasterSlaveStatusChange(BIClusterManager.getInstance().getCurrentProject(), (byte) 6);
                }
            }

        }.start();
        BIClusterUtils.writeObject("true", out);
    }

}
