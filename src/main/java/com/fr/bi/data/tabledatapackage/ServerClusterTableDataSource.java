/*
 * Reads a server table for a cluster deployment, taking the structure from the cluster server
 * table utilities and the rows from the master's table data looked up by table name. All writing
 * paths, and the isCluster value of false, are inherited from SQLTableDataSource.
 */
package com.fr.bi.data.tabledatapackage;

import com.fr.base.TableData;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.data.db.BITable;
import com.fr.bi.util.BIDataUtils;

public class ServerClusterTableDataSource extends SQLTableDataSource {

    protected ServerClusterTableDataSource(String md5Name, String packageName) {
        super(md5Name, packageName);
    }

    @Override
    public BITable getBaseBITable() {
        return BIDataUtils.getClusterServerBITable(table.getTableName());
    }

    @Override
    public TableData getServerTableData() {
        return BIClusterUtils.getMasterTableData(table.getTableName());
    }

}
