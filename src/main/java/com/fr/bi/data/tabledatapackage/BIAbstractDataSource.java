/*
 * Base for data sources keyed by a BICubeTableKey built from database name, user name, table name,
 * show name and link. Its static factories hand creation to the creator returned by
 * BIInterfaceAdapter. Nothing here assigns sqlTime, so getSqlTime returns 0 unless a subclass sets
 * it.
 */
package com.fr.bi.data.tabledatapackage;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.cube.engine.store.BICubeTableKey;
import com.fr.bi.data.BIAbstractTableDefine;
import com.fr.bi.data.BITableConf;
import com.fr.bi.data.BITableKey;
import com.fr.data.impl.Connection;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;

import java.io.UnsupportedEncodingException;

public abstract class BIAbstractDataSource implements BIDataSource {
	protected BICubeTableKey table;
	protected long sqlTime;
	protected static final String READ_FROM_DB = "从数据库读取完成进度";
	protected static final int LOG_ROW_COUNT = 65535;

	protected BIAbstractDataSource(String dbName, String userName, String tableName, String showName, String dbLink) {
		this.table = new BICubeTableKey(dbName, userName, tableName, showName, dbLink);
	}

	@Override
	public BITableKey getTableKey() {
		return table;
	}

	public static BIDataSource createBIDataSource(BIAbstractTableDefine def) {
		// Always asks for a non-cluster source.
		return createBIDataSource(def.getDbName(), def.getSchema(), def.getTableName(), def.getShowName(), def.getDBLink(), false);
	}

	/**
	 * The JSON is parsed into a BITableConf and passed to the one-argument definition factory;
	 * parse errors propagate to the caller.
	 */
	public static BIDataSource createBIDataSource(JSONObject fieldJSON) throws Exception {
		BITableConf conf = new BITableConf();
		conf.parseJSON(fieldJSON);
		return createBIDataSource(conf);
	}

	/**
	 * The SQL is encoded with the new charset and decoded with the original one, only when both
	 * names are non-blank. On an unsupported encoding the error is logged and the SQL is returned
	 * unchanged.
	 */
	protected String dealWithSqlCharSet(String sql, Connection con) {

		if (StringUtils.isNotBlank(con.getOriginalCharsetName()) && StringUtils.isNotBlank(con.getNewCharsetName())) {
			try {
				sql = new String(sql.getBytes(con.getNewCharsetName()), con.getOriginalCharsetName());
			} catch (UnsupportedEncodingException e) {
				FRContext.getLogger().error(e.getMessage(), e);
			}
		}
		return sql;
	}

	public static BIDataSource createBIDataSource(String dbName, String userName, String tableName, String showName, String dbLink, boolean cluster) {
		return BIInterfaceAdapter.getCreater().createDataSource(new BITableKey(dbName, userName, tableName, showName, dbLink), cluster);
	}

	public static BIDataSource createBIDataSource(String dbName, String userName, String tableName, String showName, String dbLink, boolean cluster, BIAbstractBusiTable busiTable) {
		return BIInterfaceAdapter.getCreater().createDataSource(new BITableKey(dbName, userName, tableName, showName, dbLink), busiTable, cluster);
	}

	@Override
	public long getSqlTime() {
		return sqlTime;
	}

	protected abstract boolean isCluster();
}
