/*
 * Looks up a design-time business table from the request's package, connection, schema, table name
 * and dbLink for the current design session, and writes its dimension field-picker JSON to the
 * response. When no table is found, the reply is an object holding an empty fields object. When
 * the connection manager holds an Excel column mapping for the same table key, hasExcel and
 * excelMap are added to whichever object is sent.
 */
package com.fr.bi.web.action3;

import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableKey;
import com.fr.bi.data.db.FieldExcelColumn;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AccessibleFieldsAction extends BaseDesignAction {

	@Override
	public String getCMD() {
		return "get_accessable_fields_4_dimension_picker";
	}

	@Override
	public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
		SessionIDInfor userInfo = SessionDealWith.getSessionIDInfor(sessionID);
		// Sessions that are not design sessions get an empty JSON object, and nothing is looked
		// up.
		if(!(userInfo instanceof BIDesignSessionIDInfo)) {
			WebUtils.printAsJSON(res, new JSONObject());
			return;
		}
		BIDesignSessionIDInfo biUserInfo = (BIDesignSessionIDInfo) userInfo;
		String packName = WebUtils.getHTTPRequestParameter(req, "package_name");
		String dbName = WebUtils.getHTTPRequestParameter(req, "connection_name");
		String schema = WebUtils.getHTTPRequestParameter(req, "schema_name");
		String md5tableName = WebUtils.getHTTPRequestParameter(req, "md5_table_name");
		String tableName = WebUtils.getHTTPRequestParameter(req, "table_name");
		// An absent or empty md5_table_name falls back to the plain table name, so the table
		// lookup and the key built below still receive a name.
		if(StringUtils.isEmpty(md5tableName)) {
			md5tableName = tableName;
		}
		String dbLink = WebUtils.getHTTPRequestParameter(req, "dbLink");
		BIAbstractBusiTable busTable = CubeEngineUtils.findDesignTableByPackName(packName, dbName, schema, md5tableName, dbLink, biUserInfo);

		JSONObject jo = null;
		if(busTable != null) {
			jo = busTable.asJson4DimensionFieldPicker();
		} else {
			jo = new JSONObject();
			jo.put("fields", new JSONObject());
		}
		BITableKey key = new BITableKey(dbName, schema, md5tableName, tableName, dbLink);
		FieldExcelColumn excelColumn = BIConnectionManager.getInstance().getFieldExcelColumn(key);
		if(excelColumn != null) {
			jo.put("hasExcel", true);
			jo.put("excelMap", excelColumn.createJSON());
		}
		WebUtils.printAsJSON(res, jo);
	}
	
}
