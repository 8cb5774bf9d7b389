/*
 * Handles "get_fields_new_table": parses the "table" request parameter as JSON, builds a business
 * table from it using its connection_name, and returns that table's field detail JSON.
 */
package com.fr.bi.web.action2;

import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetNewTableFieldsAction extends AbstractCMDAction {

	@Override
	protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String table = WebUtils.getHTTPRequestParameter(req, "table");
		JSONObject jo = new JSONObject(table);
		String connectionName = jo.getString("connection_name");
		JSONObject json = BIAbstractBusiTable.createByJSONObject(jo, connectionName).asJsonWithFieldDetailInfor4BIConfigure(null, connectionName, true);
		BIAbstractBusiTable table1 = CubeEngineUtils.findTableByJson(jo);
		// The "disabledField" array is added only when CubeEngineUtils finds an existing table for
		// the same JSON; otherwise the key is absent from the reply.
		if(table1 != null){
			json.put("disabledField", table1.createDisabledFieldsJa());
		}
		WebUtils.printAsJSON(res, json);
	}

	@Override
	public String getCMD() {
		return "get_fields_new_table";
	}
}
