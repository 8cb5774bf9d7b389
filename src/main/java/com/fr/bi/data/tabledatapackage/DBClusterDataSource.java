/*
 * Cluster form of the database source: the base table comes from the cluster lookup in
 * BIDataUtils, the connection from the master connection, and isCluster reports true.
 */
package com.fr.bi.data.tabledatapackage;

import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.data.db.BITable;
import com.fr.bi.util.BIDataUtils;
import com.fr.data.impl.Connection;

public class DBClusterDataSource extends DBDataSource {
	protected DBClusterDataSource(String dbName, String userName, String tableName, String showName, String dbLink) {
		super(dbName, userName, tableName, showName, dbLink);
	}

	@Override
	public BITable getBaseBITable() {
		return BIDataUtils.getClusterDBTable(table.getDbName(), table.getSchema(), table.getTableName(), table.getDBLink());
	}

	@Override
	public Connection getConnection() {
		// Looked up by database name only; the key's schema and link are not used here.
		return BIClusterUtils.getMasterConnection(table.getDbName());
	}

	@Override
	protected boolean isCluster() {
		return true;
	}
}
