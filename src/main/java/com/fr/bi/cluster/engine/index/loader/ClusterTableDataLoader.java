package com.fr.bi.cluster.engine.index.loader;

import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.index.build.AbstractIndexTable;
import com.fr.bi.data.tabledatapackage.BIAbstractDataSource;

public class ClusterTableDataLoader extends AbstractIndexTable {
    public ClusterTableDataLoader(String id, String schema, String tableName, String showName, String tableLink, int allTableNum) {
        super(id, schema, tableName, showName, tableLink, allTableNum);
        this.tabledataSrouce = BIAbstractDataSource.createBIDataSource(id, schema, tableName, showName, tableLink, true);
    }

    @Override
    protected void writeStartLog() {
        // The start message goes to standard output and to the master, so progress on this node is
        // visible from the master.
        String msg = "开始生成表：" + this.tabledataKey.toString() + " Cube文件：";
        System.out.println(msg);
        BIClusterUtils.tellMasterMsg(msg);
    }

    /**
     * The master asks a slave only for tables of the packs it is generating, which the slave does
     * not hold itself.
     */
    @Override
    protected boolean isTableGenerating() {
        return true;
    }
}
