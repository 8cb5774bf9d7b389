/*
 * For each target of a report, works out the join path from the target's table to the table of a
 * newly added dimension. It writes a node holding the dimension's name, its field type and a map
 * of those paths. createNewRelationListByJson turns both JSON descriptions into table keys and
 * asks the cube engine for the relation paths between them. A target contributes an entry only
 * when exactly one path exists; that path's relations are serialized with the table translators of
 * both sides and tagged with the target's index.
 */
package com.fr.bi.web.action3;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.aconfig.BITableTranslater;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableField;
import com.fr.bi.data.BITableKey;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 处理主表和所有维度的对应
 *
 */
public class FullPathAction extends BaseDesignAction {

	@Override
	public String getCMD() {
		return "get_full_path_by_targets_and_dimensions";
	}

	@Override
	public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
		String targetsParam = WebUtils.getHTTPRequestParameter(req, "targets");
		String newDimensionParam = WebUtils.getHTTPRequestParameter(req, "newDimension");
		
		JSONArray target = new JSONArray(targetsParam);
		JSONObject newDimension = new JSONObject(newDimensionParam);

		JSONObject relativeNode = new JSONObject();
		JSONArray tree_map = new JSONArray();
		relativeNode.put("name", newDimension.getString("name"));
		relativeNode.put("type", newDimension.getInt("field_type"));
		relativeNode.put("map", tree_map);
		// nameIndex stores i, so each map entry points back to its position in the request's
		// targets array. Targets without an entry leave gaps in that numbering.
		for(int i = 0; i < target.length(); i++) {
			JSONObject tableinfor = null;
			if(target.getJSONObject(i).has("table_infor")) {
				tableinfor = target.getJSONObject(i).getJSONObject("table_infor");
			} else if(target.getJSONObject(i).has("statistics_element")) {
				tableinfor = target.getJSONObject(i).getJSONObject("statistics_element");
			}
			
			if(tableinfor != null) {
				BITableRelation[][] relations = createNewRelationListByJson(tableinfor, newDimension);
				if(relations != null) {
					JSONArray relationJA = new JSONArray();
					// A target with zero paths, or with several alternative paths, is left out
					// rather than having one path chosen.
					if(relations.length == 1) {
						BITableRelation[] primaryRelationList = relations[0];
						for(int j = 0; j < primaryRelationList.length; j++) {
							BITableField primaryKey = primaryRelationList[j].getPrimaryKey();
							BITableField foreignKey = primaryRelationList[j].getForeignKey();
							BITableTranslater primaryTT = CubeEngineUtils.getTableTranslater(primaryKey.getDbName(), primaryKey.getSchema(), primaryKey.getTableName());
							BITableTranslater foreignTT = CubeEngineUtils.getTableTranslater(foreignKey.getDbName(), foreignKey.getSchema(), foreignKey.getTableName());
							relationJA.put(primaryRelationList[j].createJSON(primaryTT, foreignTT));
						}
						JSONObject relation = new JSONObject();
						relation.put("nameIndex", i);
						relation.put("target_relation", relationJA);
						tree_map.put(relation);
					}
				}
			}
		}
		WebUtils.printAsJSON(res, relativeNode);
	}


	/**
	 * Both keys use the four-argument BITableKey constructor, taking md5_table_name when present
	 * and table_name otherwise.
	 */
	protected static BITableRelation[][] createNewRelationListByJson(JSONObject primaryTable, JSONObject foreignTable) throws JSONException {
		BITableKey targetKey = new BITableKey(primaryTable.getString("connection_name"), primaryTable.has("schema_name") ? primaryTable.getString("schema_name") : null, primaryTable.has("md5_table_name") ? primaryTable.getString("md5_table_name") : primaryTable.getString("table_name"), primaryTable.has("dbLink") ? primaryTable.getString("dbLink") : null);
		BITableKey parentKey = new BITableKey(foreignTable.getString("connection_name"), foreignTable.has("schema_name") ? foreignTable.getString("schema_name") : null, foreignTable.has("md5_table_name") ? foreignTable.getString("md5_table_name") : foreignTable.getString("table_name"), foreignTable.has("dbLink") ? foreignTable.getString("dbLink") : null);
		BITableRelation[][] primaryRelationList = CubeEngineUtils.getRelationPathsBetween(targetKey, parentKey);
		// When the two keys hash alike and no path was found, an empty path array is returned in
		// place of null. Because its length is 0, it still adds no map entry in actionCMD.
		if(targetKey.hashCode() == parentKey.hashCode() && primaryRelationList == null) {
			primaryRelationList = new BITableRelation[0][];
		}
		return primaryRelationList;
	}
}
