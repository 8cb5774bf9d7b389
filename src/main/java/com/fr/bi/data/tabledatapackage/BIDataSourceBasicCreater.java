/*
 * Lazily created singleton that chooses a concrete data source from the database-name tag. In
 * non-cluster mode, the ETL, SQL, EXCEL and mining tags and an escaped server name each get their
 * own source; any other name gets a DBDataSource. In cluster mode, ETL and mining throw
 * UnsupportedOperationException and SQL gets a ServerClusterTableDataSource. Every other name,
 * including EXCEL and the escaped name, falls to DBClusterDataSource. The mining tag is the value
 * MiningTable.getDbName returns.
 */
package com.fr.bi.data.tabledatapackage;

import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.data.BIAbstractTableDefine;
import com.fr.general.ComparatorUtils;

public class BIDataSourceBasicCreater implements BIDataSourceCreater {

	private static BIDataSourceBasicCreater creater;

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized BIDataSourceBasicCreater getInstance() {
		if (creater == null) {
			creater = new BIDataSourceBasicCreater();
		}
		return creater;
	}

	@Override
	public BIDataSource createDataSource(BIAbstractTableDefine def, boolean cluster) {
		return createBIDataSource(def.getDbName(), def.getSchema(), def.getTableName(), def.getShowName(), def.getDBLink(), cluster);
	}

	@Override
	public BIDataSource createDataSource(BIAbstractTableDefine define, BIAbstractBusiTable table, boolean cluster) {
		return createBIDataSource(define.getDbName(), define.getSchema(), define.getTableName(), define.getShowName(), define.getDBLink(), cluster, table);
	}

	/**
	 * Tags are compared with ComparatorUtils.equals in order; the first match wins and an
	 * unmatched name falls through to the database source.
	 */
	public BIDataSource createBIDataSource(String dbName, String userName, String tableName, String showName, String dbLink, boolean cluster) {
		if (!cluster) {
			if (ComparatorUtils.equals(dbName, "__FR_BI_ETL__")) {
				return new ETLDataSource(tableName, showName);
			} else if (ComparatorUtils.equals(dbName, "__FR_BI_SQL__")) {
				return new SQLTableDataSource(tableName, showName);
			} else if (ComparatorUtils.equals(dbName, "__FR_BI_EXCEL__")) {
				return new EXCELTableDataSource(tableName, showName);
			} else if (ComparatorUtils.equals(dbName, "__FR_BI_MINING__")) {
				return new MiningDataSource(tableName, showName);
			} else if (ComparatorUtils.equals(dbName, "\u670d\u52a1\u5668\u6570\u636e\u96c6")) {
				return new ServerTableDataSource(tableName, showName);
			}
			return new DBDataSource(dbName, userName, tableName, showName, dbLink);
		} else {
			if (ComparatorUtils.equals(dbName, "__FR_BI_ETL__")) {
				throw new UnsupportedOperationException();
			} else if (ComparatorUtils.equals(dbName, "__FR_BI_SQL__")) {
				return new ServerClusterTableDataSource(tableName, showName);
			} else if (ComparatorUtils.equals(dbName, "__FR_BI_MINING__")) {
				throw new UnsupportedOperationException();
			}
			return new DBClusterDataSource(dbName, userName, tableName, showName, dbLink);
		}
	}

	/**
	 * Same routing as the overload above; only the ETL, SQL and EXCEL sources receive busiTable,
	 * and the others ignore it.
	 */
	public BIDataSource createBIDataSource(String dbName, String userName, String tableName, String showName, String dbLink, boolean cluster, BIAbstractBusiTable busiTable) {
		if (!cluster) {
			if (ComparatorUtils.equals(dbName, "__FR_BI_ETL__")) {
				return new ETLDataSource(tableName, busiTable, showName);
			} else if (ComparatorUtils.equals(dbName, "__FR_BI_SQL__")) {
				return new SQLTableDataSource(tableName, busiTable, showName);
			} else if (ComparatorUtils.equals(dbName, "__FR_BI_EXCEL__")) {
				return new EXCELTableDataSource(tableName, busiTable, showName);
			} else if (ComparatorUtils.equals(dbName, "__FR_BI_MINING__")) {
				return new MiningDataSource(tableName, showName);
			} else if (ComparatorUtils.equals(dbName, "\u670d\u52a1\u5668\u6570\u636e\u96c6")) {
				return new ServerTableDataSource(tableName, showName);
			}
			return new DBDataSource(dbName, userName, tableName, showName, dbLink);
		} else {
			if (ComparatorUtils.equals(dbName, "__FR_BI_ETL__")) {
				throw new UnsupportedOperationException();
			} else if (ComparatorUtils.equals(dbName, "__FR_BI_SQL__")) {
				return new ServerClusterTableDataSource(tableName, showName);
			} else if (ComparatorUtils.equals(dbName, "__FR_BI_MINING__")) {
				throw new UnsupportedOperationException();
			}
			return new DBClusterDataSource(dbName, userName, tableName, showName, dbLink);
		}
	}
}
