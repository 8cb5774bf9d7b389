/*
 * Answers a master request about one table's cube version. The table's database, schema, name and
 * link are taken from the key and turned into the cube path for that table. That path and the same
 * values are then passed to the cube manager's version check, whose result is written back.
 */
package com.fr.bi.cluster.socket.slave;

import com.fr.bi.cluster.socket.SocketAction;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.CubeManager;
import com.fr.bi.data.BITableKey;

import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BISlaveGetTableGeneratedAction implements SocketAction {
    public final static byte CMD = 33;


    @Override
    public void actionCMD(ObjectOutputStream out, Serializable[] ops) {
        BITableKey key = (BITableKey) ops[0];
        String databasename = key.getDbName();
        String tableName = key.getTableName();
        String packageName = key.getSchema();
        String dbLink = key.getDBLink();
        BIClusterUtils.writeObject(CubeManager.getCubeManager().checkVersion(true, CubeEngineUtils.getCubeTablePath(databasename, packageName, tableName,dbLink),databasename, packageName, tableName, dbLink, null), out);
    }

    @Override
    public byte getCMD() {
        return CMD;
    }
}
