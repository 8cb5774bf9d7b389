/*
 * Replaces the live cube directory with a finished temporary one, after releasing every loaded
 * index. Unlike the generating actions, it works on the calling thread, so the null reply is
 * written only after the move has been tried.
 */
package com.fr.bi.cluster.socket.slave;

import com.fr.bi.cluster.BIClusterManager;
import com.fr.bi.cluster.socket.SocketAction;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;

import java.io.File;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 生成完成，替换至cube目录下
 * 替换前先释放所有索引
 */
public class BISlaveRenameToCurrentDirectAction implements SocketAction {
    public static final byte CMD = 34;

    @Override
    public byte getCMD() {
        return CMD;
    }

    @Override
    public void actionCMD(ObjectOutputStream out, Serializable[] ops) {
        boolean del = (boolean)ops[0];
        CubeIndexManager.getInstance().releaseAll();
        String pt = CubeEngineUtils.getCubeBasePath();
        // The temporary directory is the base path with "_temp" appended, so a base of /data/cube
        // is swapped with /data/cube_temp.
        File f = new File(pt + "_temp");
        if (f.exists()) {
            try {
                // When del is true, the current cube directory is deleted before the move;
                // otherwise the move runs over the existing one.
                if(del){
                    CubeEngineUtils.deleteRecursively(new File(pt));
                }
                CubeEngineUtils.moveFiles(pt + "_temp", pt);
                BIClusterUtils.tellMasterMsg(BIClusterManager.getInstance().getCurrentProject() + "替换完成");
            } catch (Exception e) {
                BIClusterUtils.tellMasterMsg(BIClusterManager.getInstance().getCurrentProject() + "替换失败");
                e.printStackTrace();
            }
        }
        // The master waits for this slave to be idle again, also when it had nothing to replace.
        BIClusterUtils.tellMasterSlaveStatusChange(BIClusterManager.getInstance().getCurrentProject(), (byte) 6);
        BIClusterUtils.writeNull(out);
    }
}
