/*
 * Answers get_unavailable_dimension_maps_by_targets_and_dimension by checking, for each target,
 * the table relation paths between the target's table and the dimension's table. Without
 * isReturnRelation it returns the names of targets that have no path or more than one. With it,
 * each target gets an entry holding its name, its target element and a trimmed copy of the
 * dimension, with the relation JSON attached when exactly one path exists.
 */
package com.fr.bi.web.action3;

import com.fr.base.FRContext;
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

public class UnavailableDimensionMapsAction extends BaseDesignAction {


    @Override
    public String getCMD() {
        return "get_unavailable_dimension_maps_by_targets_and_dimension";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID)
            throws Exception {
        String targetStr = WebUtils.getHTTPRequestParameter(req, "targets");
        String dimensionStr = WebUtils.getHTTPRequestParameter(req, "dimension");
        String isReturnRelation = WebUtils.getHTTPRequestParameter(req, "isReturnRelation");

        JSONArray resultArray = new JSONArray();
        JSONArray array = new JSONArray();
        // Unparsable targets or dimension text is logged and replaced by an empty array or object;
        // with no targets the response is an empty array.
        try {
            array = new JSONArray(targetStr);
        } catch (Exception e) {
        	FRContext.getLogger().error(e.getMessage(), e);
        }
        JSONObject dimension = new JSONObject();
        try {
            dimension = new JSONObject(dimensionStr);
        } catch (Exception e) {
        	FRContext.getLogger().error(e.getMessage(), e);
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject jo = array.getJSONObject(i);
            // Here statistics_element is preferred over table_infor.
            JSONObject target = jo.has("statistics_element") ? jo.getJSONObject("statistics_element") : jo.getJSONObject("table_infor");
            BITableRelation[][] paths = createNewRelationListByJson(target, dimension);
            
            // Only the presence of the parameter matters; any value, even an empty one, selects
            // the detailed output.
            if(isReturnRelation != null) {
            	JSONObject object = new JSONObject();
            	// The dimension object is shared by all iterations, so target_relation goes into a
            	// fresh copy. Writing it into dimension itself would carry one target's path into
            	// the next target's entry.
            	JSONObject copyDimension = copyTableInfo(dimension);
            	object.put("name", jo.get("name"));
            	object.put("target", target);
            	if(paths != null) {
            		JSONArray o = new JSONArray();
            		if(paths.length == 1) {
						BITableRelation pa[] = paths[0];
						for(int i1 = 0; i1 < pa.length; i1++){
					    	BITableField primaryKey = pa[i1].getPrimaryKey();
					    	BITableField foreignKey = pa[i1].getForeignKey();
					        BITableTranslater translater = CubeEngineUtils.getTableTranslater2(primaryKey.getDbName(), primaryKey.getSchema(), primaryKey.getTableName());
					        BITableTranslater translater2 = CubeEngineUtils.getTableTranslater2(foreignKey.getDbName(), foreignKey.getSchema(), foreignKey.getTableName());
					    	o.put(pa[i1].createJSON(translater, translater2));
					    } 
						copyDimension.put("target_relation", o);
					}
				}
            	object.put("dimension", copyDimension);
            	resultArray.put(object);
            } else {
            	// target和dimension之间无关联路径或有多条路径则显示
            	if(paths == null || paths.length > 1) {
            		resultArray.put(jo.get("name"));
            	}
            }
            
        }

        WebUtils.printAsJSON(res, resultArray);
    }

	/**
	 * Copies only those of the eight listed table and field keys that are present; absent keys are
	 * left out rather than set to null.
	 */
	private JSONObject copyTableInfo(JSONObject object) throws JSONException {
		JSONObject ob = new JSONObject();
		if(object.has("connection_name")) {
			ob.put("connection_name", object.get("connection_name"));
		}
		if(object.has("table_name")) {
			ob.put("table_name", object.get("table_name"));
		}
		if(object.has("md5_table_name")) {
			ob.put("md5_table_name", object.get("md5_table_name"));
		}
		if(object.has("table_name_text")) {
			ob.put("table_name_text", object.get("table_name_text"));
		}
		if(object.has("schema_name")) {
			ob.put("schema_name", object.get("schema_name"));
		}
		if(object.has("field_name")) {
			ob.put("field_name", object.get("field_name"));
		}
		if(object.has("field_name_text")) {
			ob.put("field_name_text", object.get("field_name_text"));
		}
		if(object.has("field_type")) {
			ob.put("field_type", object.get("field_type"));
		}
		return ob;
	}

    /**
     * The first argument is the primary side and the second the foreign side. Each table key uses
     * md5_table_name when present, otherwise table_name, with null for a missing schema or dbLink.
     */
    protected static BITableRelation[][] createNewRelationListByJson(JSONObject record, JSONObject target) throws JSONException {
        BITableKey primaryTableKey = new BITableKey(record.getString("connection_name"), record.has("schema_name") ? record.getString("schema_name") : null, record.has("md5_table_name") ? record.getString("md5_table_name") : record.getString("table_name"), record.has("dbLink") ? record.getString("dbLink") : null);
        BITableKey foreignTableKey = new BITableKey(target.getString("connection_name"), target.has("schema_name") ? target.getString("schema_name") : null, target.has("md5_table_name") ? target.getString("md5_table_name") : target.getString("table_name"), target.has("dbLink") ? target.getString("dbLink") : null);
        BITableRelation[][] paths = CubeEngineUtils.getRelationPathsBetween(primaryTableKey, foreignTableKey);
        // When both keys name the same table and no path is found, an empty array is returned
        // instead of null, so the pair counts as available. Length 0 is neither null nor above 1,
        // and in detailed mode no target_relation is added.
        if( primaryTableKey.equals(foreignTableKey)){
            if(paths == null) {
                paths = new BITableRelation[0][];
            }
        }
        return paths;
    }
}
