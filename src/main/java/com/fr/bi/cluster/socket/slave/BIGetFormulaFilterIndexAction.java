/*
 * Evaluates getFormulaFilterIndex for a FormulaFilter sent by the caller on a table from the
 * cluster reading loader and writes the result back.
 */
package com.fr.bi.cluster.socket.slave;

import com.fr.bi.cluster.engine.index.loader.ClusterCubeReadingTableIndexLoader;
import com.fr.bi.cluster.socket.SocketAction;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.index.build.CubeTableSource;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.target.filter.FormulaFilter;

import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BIGetFormulaFilterIndexAction implements SocketAction {
    public static final byte CMD = 37;

    @Override
    public void actionCMD(ObjectOutputStream oos, Serializable[] info) {
        BITableKey key = (BITableKey) info[0];
        CubeTableSource tableIndex = ClusterCubeReadingTableIndexLoader.getInstance().getTableIndex(key);
        // The filter arrives as a deserialized object in slot 1 and is applied to the table this
        // node's reading loader returns for the key.
        FormulaFilter filter = (FormulaFilter) info[1];
        BIClusterUtils.writeObject(tableIndex.getFormulaFilterIndex(filter), oos);
    }

    @Override
    public byte getCMD() {
        return CMD;
    }
}
