/*
 * Collects the tables that the targets of a dimension filter come from, plus every table linked to
 * them, and writes the list under targets. Each target's table_infor or statistics_element becomes
 * a table key, and the first occurrence of each key is echoed back with its translated
 * table_name_text added. The deduplicated key list then goes to the connection manager. Each
 * further table reached through the returned field definitions is appended with JSON built from
 * its key, so the requested tables come first, in request order.
 */
package com.fr.bi.web.action3;

import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BIAbstractFieldDefine;
import com.fr.bi.data.BITableFieldDefine;
import com.fr.bi.data.BITableKey;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FilterDataStructureAction extends BaseDesignAction {

	@Override
	public String getCMD() {
		return "get_data_structure_when_adding_dimension_filter";
	}

	@Override
	public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
		String targetsParam = WebUtils.getHTTPRequestParameter(req, "targets");
		JSONArray target = new JSONArray(targetsParam);
		List<BITableKey> keys = new ArrayList<BITableKey>();
		JSONArray relativeTables = new JSONArray();
		for(int i = 0; i < target.length(); i++) {
			JSONObject tableinfor = target.getJSONObject(i);
			JSONObject table_infor = null;
			// Targets that have neither table_infor nor statistics_element are skipped.
			if(tableinfor.has("table_infor")) {
				table_infor = tableinfor.getJSONObject("table_infor");
			} else if(tableinfor.has("statistics_element")) {
				table_infor = tableinfor.getJSONObject("statistics_element");
			}
			if(table_infor != null) {
				String table_name = null;
				if(table_infor.has("table_name")) {
					table_name = table_infor.getString("table_name");
				}
				// Without md5_table_name, the key uses table_name in its place; table_name itself
				// stays null if it is absent.
				String md5TableName = table_name;
				if(table_infor.has("md5_table_name")) {
					md5TableName = table_infor.getString("md5_table_name");
				}
				BITableKey key = new BITableKey(table_infor.getString("connection_name"), table_infor.has("schema_name") ? table_infor.getString("schema_name") : null, md5TableName, table_name, table_infor.has("dbLink") ? table_infor.getString("dbLink") : null);
				BITableFieldDefine define = null;
				// When field_name is present, a field-level definition is built; otherwise a
				// table-level one is built. Either way, it serves here only to obtain the
				// translated table name.
				if(table_infor.has("field_name")) {
					define = new BITableFieldDefine(key.getDbName(), key.getSchema(), key.getTableName(), key.getShowName(), table_infor.getString("field_name"));
				} else {
					define = new BITableFieldDefine(key.getDbName(), key.getSchema(), key.getTableName());
				}
				JSONObject jo = define.createJSON(CubeEngineUtils.getTableTranslater(define.getDbName(), define.getSchema(), define.getTableName()));
				if(jo.has("table_name_text")) {
					table_infor.put("table_name_text", jo.get("table_name_text"));
				}
				// The contains check relies on BITableKey equality, so a table named by several
				// targets is output once.
				if(!keys.contains(key)) {					
					relativeTables.put(table_infor);
					keys.add(key);
				}
			}
		}
		List<Set<BIAbstractFieldDefine>> bafdSet = BIConnectionManager.getInstance().analysisUseGetAllKeysByTargets(keys);
		for(Set<BIAbstractFieldDefine> set : bafdSet) {
			for(BIAbstractFieldDefine define : set) {
				BITableKey key = define.createKey();
				if(!keys.contains(key)) {
					keys.add(key);
					JSONObject tableinfor = key.createJSON(CubeEngineUtils.getTableTranslater(key.getDbName(), key.getSchema(), key.getTableName()));
					relativeTables.put(tableinfor);
				}
			}
		}
		
		JSONObject json = new JSONObject();
		json.put("targets", relativeTables);
		WebUtils.printAsJSON(res, json);
	}

}
