/*
 * Looks up a table through the cluster reading loader and returns its date-null index for one
 * column under the given relations.
 */
package com.fr.bi.cluster.socket.slave;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cluster.engine.index.loader.ClusterCubeReadingTableIndexLoader;
import com.fr.bi.cluster.socket.SocketAction;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.index.build.CubeTableSource;
import com.fr.bi.data.BITableKey;

import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BIGetDateNullIndexAction implements SocketAction {
    public static final byte CMD = 39;

    @Override
    public void actionCMD(ObjectOutputStream oos, Serializable[] info) {
        // Slots are fixed: 0 the table key, 1 the column as an Integer, 2 the relation array; a
        // wrong type in any slot throws ClassCastException.
        BITableKey key = (BITableKey) info[0];
        CubeTableSource tableIndex = ClusterCubeReadingTableIndexLoader.getInstance().getTableIndex(key);
        int column = (int) info[1];
        BITableRelation[] relations = (BITableRelation[]) info[2];
        BIClusterUtils.writeObject(tableIndex.getDateNullIndex(relations, column), oos);
    }

    @Override
    public byte getCMD() {
        return CMD;
    }
}
