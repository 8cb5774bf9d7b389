/*
 * Answers a master request for how many groups one column of a cube table has, finding the table
 * through the loader the flag picks and writing the group count back as an int.
 */
package com.fr.bi.cluster.socket.slave;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cluster.engine.index.loader.ClusterCubeGeneratingTableIndexLoader;
import com.fr.bi.cluster.engine.index.loader.ClusterCubeReadingTableIndexLoader;
import com.fr.bi.cluster.socket.SocketAction;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.collection.CubeIndexGetter;
import com.fr.bi.data.BITableKey;

import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BILoadGroupSizeFromSalveAction implements SocketAction {

    public static final byte CMD = 27;

    @Override
    public void actionCMD(ObjectOutputStream out, Serializable[] ops) {
        BITableKey key = (BITableKey) ops[0];
        CubeTable it = null;
        if ((boolean) ops[1]) {
            it = ClusterCubeGeneratingTableIndexLoader.getInstance().getTableIndex(key);
        } else {
            it = ClusterCubeReadingTableIndexLoader.getInstance().getTableIndex(key);
        }
        // Only three slots are read here: key, loader flag and column; a count needs no position.
        int column = (int) ops[2];
        // An empty relation array is passed, so the count comes from the column's group on its own
        // table, with no relations applied.
        CubeIndexGetter gc = (CubeIndexGetter) it.loadGroup(new BITableRelation[]{}, column);
        int size = gc.size();
        BIClusterUtils.writeObject(size, out);
    }


    @Override
    public byte getCMD() {
        return CMD;
    }

}
