/*
 * Imports database relations for each table listed in the request's tables JSON array through the
 * connection manager. It then writes the manager as a resource and prints how many relations were
 * imported. One JDBC connection is opened per connection name and reused for every table with that
 * name.
 */
package com.fr.bi.web.action2;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.data.core.db.DBUtils;
import com.fr.data.impl.Connection;
import com.fr.file.DatasourceManager;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImportDbTableConnectionAction extends AbstractCMDAction{

	@Override
	public String getCMD() {
		return "import_db_table_connection";
	}

	@Override
	protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String tablesStr = WebUtils.getHTTPRequestParameter(req, "tables");
		Map dbConns = new HashMap();
		JSONArray tables = new JSONArray(tablesStr);
		BIBaseUtils.resetTranslationCount();
		try{
		for(int i = 0; i < tables.length(); i++){
			JSONObject tableJSON = tables.getJSONObject(i);
			String tableName = tableJSON.getString("table_name");
			String dbName = tableJSON.getString("connection_name");
			String schemaName = tableJSON.has("schema_name") ? tableJSON.getString("schema_name") : null;
			String dbLink = tableJSON.has("dbLink") ? tableJSON.getString("dbLink") : null;
			// If a name has no configured connection, its table is skipped. Because nothing is
			// cached for that name, each later table with the same name is looked up again and
			// also skipped.
			if(dbConns.containsKey(dbName) == false){
				Connection conn = DatasourceManager.getInstance().getConnection(dbName);
				
				if(conn == null){
					continue;
				}
				dbConns.put(dbName, conn.createConnection());
			}
			BIConnectionManager.getInstance().settingUseImportDBRelationByTableName((java.sql.Connection)dbConns.get(dbName), dbName, schemaName, tableName, dbLink);
		}
		FRContext.getCurrentEnv().writeResource(BIConnectionManager.getInstance());
		} finally {
		// The connections are closed once every table is done and the configuration is
		// written, or as soon as either step fails.
		Iterator it = dbConns.keySet().iterator();
		while(it.hasNext()){
			DBUtils.closeConnection((java.sql.Connection)dbConns.get(it.next()));
		}
		}
        // This is reached only if the try block finished; otherwise the failure propagates after
        // the connections are closed and no result is printed. The count reads the counter reset
        // above.
        JSONObject result = new JSONObject();
        result.put("import_table_relation_count", BIBaseUtils.getTableNameTranslatedCount());        
        WebUtils.printAsJSON(res, result);
	}

}
