package com.fr.bi.data.db;

import com.fr.data.impl.DBTableData;
import com.fr.data.impl.NameDatabaseConnection;

/**
 * A server table: a SQL query over a named data connection.
 */
public class ServerLinkInformation {
	private String dataLinkName;
	private String query;

	public ServerLinkInformation(String dataLinkName, String query) {
		this.dataLinkName = dataLinkName;
		this.query = query;
	}

	public DBTableData createDBTableData() {
		return new DBTableData(new NameDatabaseConnection(dataLinkName), query);
	}
}
