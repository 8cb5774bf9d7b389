/*
 * Builds a grouped map for one column of a table from the cluster reading loader and sends it
 * back, using group settings and a group type taken from the request.
 */
package com.fr.bi.cluster.socket.slave;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cluster.engine.index.loader.ClusterCubeReadingTableIndexLoader;
import com.fr.bi.cluster.socket.SocketAction;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.index.build.CubeTableSource;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.group.NumberGroup;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;

public class BICreateNumberGroupedMapAction implements SocketAction {
    public static final byte CMD = 17;

    @Override
    public void actionCMD(ObjectOutputStream oos, Serializable[] info) {
        // Slots: 0 table key, 1 column, 2 group type (both Integers for the unboxing casts), 3
        // relation array, 4 GroupInfo array.
        BITableKey key = (BITableKey) info[0];
        CubeTableSource tableIndex = ClusterCubeReadingTableIndexLoader.getInstance().getTableIndex(key);
        int column = (int) info[1];
        int groupType = (int) info[2];
        BITableRelation[] relations = (BITableRelation[]) info[3];
        NumberGroup.GroupInfo[] info2 = (NumberGroup.GroupInfo[]) info[4];
        // The argument order differs from the slot order: the column from slot 1 goes second and
        // groupType from slot 2 goes last. The result must be a LinkedHashMap, which keeps its
        // insertion order when serialized, or the cast throws.
        LinkedHashMap result = (LinkedHashMap) tableIndex.createGroupedMap(relations, column, info2, groupType);
        BIClusterUtils.writeObject(result, oos);
    }

    @Override
    public byte getCMD() {
        return CMD;
    }
}
