/*
 * Loads the group map of one column under the given relations and sends its entries back in a
 * CubeTreeMap. The table comes from the generating or reading loader, chosen by the Boolean flag
 * in slot 1 as in the other actions here.
 */
package com.fr.bi.cluster.socket.slave;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cluster.engine.index.loader.ClusterCubeGeneratingTableIndexLoader;
import com.fr.bi.cluster.engine.index.loader.ClusterCubeReadingTableIndexLoader;
import com.fr.bi.cluster.socket.SocketAction;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.index.build.CubeTableSource;
import com.fr.bi.cube.engine.index.collection.CubeTreeMap;
import com.fr.bi.data.BITableKey;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class BILoadGroupFromSalveAction implements SocketAction {
    public static final byte CMD = 24;

    @Override
    public void actionCMD(ObjectOutputStream oos, Serializable[] info) {
        BITableKey key = (BITableKey) info[0];
        CubeTableSource tableIndex = null;
        boolean isGenerating = (boolean) info[1];
        if (isGenerating) {
            tableIndex = ClusterCubeGeneratingTableIndexLoader.getInstance().getTableIndex(key);
        } else {
            tableIndex = ClusterCubeReadingTableIndexLoader.getInstance().getTableIndex(key);
        }
        int column = (int) info[2];
        BITableRelation[] relations = (BITableRelation[]) info[3];
        // The group map reads this node's cube files, so its entries go over in a map that can be serialized.
        CubeTreeMap result = new CubeTreeMap(null);
        // entrySet is iterated through raw Map.Entry casts, and each key and value is put into
        // result in the order loadGroup's map yields them.
        for (Object entry : tableIndex.loadGroup(relations, column).entrySet()) {
            result.put(((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue());
        }
        // The copied CubeTreeMap is passed to writeObject, not the map loadGroup returned.
        BIClusterUtils.writeObject(result, oos);
    }

    @Override
    public byte getCMD() {
        return CMD;
    }
}
