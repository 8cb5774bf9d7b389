/*
 * Starts generating the cube for one table on a background thread and replies null to the master
 * straight away. The loader is built from the key's database, schema, table name, show name and
 * link, plus the given result value, and success or failure is reported back by message.
 */
package com.fr.bi.cluster.socket.slave;

import com.fr.bi.cluster.BIClusterManager;
import com.fr.bi.cluster.engine.index.loader.ClusterTableDataLoader;
import com.fr.bi.cluster.socket.SocketAction;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.data.BITableKey;

import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BISlaveGenerateBasicTableAction implements SocketAction {
    public static final byte CMD = 29;

    @Override
    public byte getCMD() {
        return CMD;
    }

    @Override
    public void actionCMD(ObjectOutputStream out, Serializable[] ops) {
        final BITableKey table = (BITableKey) ops[0];
        int result = (int) ops[1];
        boolean joined = (boolean) ops[2];

        final ClusterTableDataLoader loader = new ClusterTableDataLoader(table.getDbName(),table.getSchema(), table.getTableName(), table.getShowName(), table.getDBLink(), result);

        new Thread() {
            public void run() {
                try {
                    // The table is registered with the current project only if generateCube
                    // returns without throwing.
                    loader.generateCube();
                    BIClusterUtils.tellMasterMsg(table.toString() + "生成完成");
					BIClusterUtils.registTable(table,BIClusterManager.getInstance().getCurrentProject());
				}catch (Exception e){
                    BIClusterUtils.tellMasterMsg(table.toString()+"生成失败");
				}finally {
					BIClusterUtils.tellMasterSlaveStatusChange(BIClusterManager.getInstance().getCurrentProject(), (byte) 6);
				}
            }

        }.start();
        BIClusterUtils.writeNull(out);
    }
}
