/*
 * Returns preview rows of one cube table for the current design session. The request names the
 * connection, schema, table and fields, and the indexed table found under that key is turned into
 * a JSON array, with previewRowLimit passed as the row limit, then sent as a string.
 */
package com.fr.bi.web.action3;

import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableKey;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.json.JSONArray;
import com.fr.stable.StringUtils;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PreviewTableDataAction extends BaseDesignAction {
	
	/**
	 * The row limit handed to buildRowJsonArray; because it is static, every instance of this
	 * action shares it.
	 */
	private static int previewRowLimit = 200;

	@Override
	public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
		BIDesignSessionIDInfo biUserInfo = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(sessionID);
		String previewFieldNamesParam = WebUtils.getHTTPRequestParameter(req, "previewFieldNames");
		String dbName = WebUtils.getHTTPRequestParameter(req, "connection_name");
		String schema = WebUtils.getHTTPRequestParameter(req, "schema_name");
		String tableName = WebUtils.getHTTPRequestParameter(req, "table_name");
		String md5TableName = WebUtils.getHTTPRequestParameter(req, "md5_table_name");
		// An empty md5_table_name falls back to the plain table name before the key is built.
		if(StringUtils.isEmpty(md5TableName)) {
			md5TableName = tableName;
		}
		String dbLink = WebUtils.getHTTPRequestParameter(req, "dbLink");
		JSONArray previewFieldNames = new JSONArray(previewFieldNamesParam);
		BITableKey key = new BITableKey(dbName, schema, md5TableName, tableName, dbLink);
		WebUtils.printAsString(res, CubeEngineUtils.buildRowJsonArray(previewFieldNames, CubeIndexManager.getInstance().getTableIndex(key), previewRowLimit, biUserInfo).toString());
	}

	@Override
	public String getCMD() {
		return "get_preview_table_data";
	}

}
