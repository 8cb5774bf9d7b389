/*
 * Answers get_full_path_by_targets by finding, for each new target, the table relation path to the
 * dimension's statistics element and returning that path as JSON. The firstTargetDimensionMap
 * parameter is first turned into a lookup from dimension name to statistics element. The result
 * echoes the dimension's name and type and lists one map entry per target that has exactly one
 * path.
 */
package com.fr.bi.web.action3;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.aconfig.BITableTranslater;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableField;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FullPathByTargetsAction extends BaseDesignAction {
    @Override
    public String getCMD() {
        return "get_full_path_by_targets";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        String firstTargetDimensionMap = WebUtils.getHTTPRequestParameter(req, "firstTargetDimensionMap");
        String newTargets = WebUtils.getHTTPRequestParameter(req, "newTargets");
        String dimension = WebUtils.getHTTPRequestParameter(req, "dimension");
        JSONArray newTargetJA = new JSONArray(newTargets);
        JSONObject dimensionObject = new JSONObject(dimension);
        JSONArray firstTargetDimensionMapJA = new JSONArray(firstTargetDimensionMap);
        Map<String, JSONObject> firstTargetDimensionMapString = new HashMap<String, JSONObject>();

        // If nameOfDimension repeats, the map keeps the statistics element put last.
        for (int i = 0; i < firstTargetDimensionMapJA.length(); i++) {
            JSONObject jo = firstTargetDimensionMapJA.getJSONObject(i);
            firstTargetDimensionMapString.put(jo.getString("nameOfDimension"), jo.getJSONObject("statistics_element"));
        }
        JSONObject result = new JSONObject();
        JSONArray mapJA = new JSONArray();
        String name = dimensionObject.getString("name");
        result.put("name", name);
        result.put("type", dimensionObject.getInt("type"));
        result.put("map", mapJA);
        for (int i = 0; i < newTargetJA.length(); i++) {
            // When both keys are present, table_infor is preferred over statistics_element.
            JSONObject target = newTargetJA.getJSONObject(i).has("table_infor") ? newTargetJA.getJSONObject(i).getJSONObject("table_infor") : newTargetJA.getJSONObject(i).getJSONObject("statistics_element");
            if (target == null) {
                continue;
            }
            // The lookup uses the dimension's own name, so every target is matched against the
            // same statistics element; if that name is absent, every target is skipped and map
            // stays empty.
            JSONObject dimension1 = firstTargetDimensionMapString.get(name);
            if (dimension1 == null) {
                continue;
            }
            BITableRelation paths[][] = FullPathAction.createNewRelationListByJson(target, dimension1);
            // No path, or several candidate paths, gives no entry, because only a single path can
            // be reported.
            if (paths == null || paths.length != 1) {
                continue;
            }
            JSONArray o = new JSONArray();
            BITableRelation pa[] = paths[0];
            for (int i1 = 0; i1 < pa.length; i1++) {
                BITableField primaryKey = pa[i1].getPrimaryKey();
                BITableField foreignKey = pa[i1].getForeignKey();
                // Each relation is written with a translator for its primary-key table and one for
                // its foreign-key table, each found by database, schema and table name.
                BITableTranslater translater = CubeEngineUtils.getTableTranslater2(primaryKey.getDbName(), primaryKey.getSchema(), primaryKey.getTableName());
                BITableTranslater translater2 = CubeEngineUtils.getTableTranslater2(foreignKey.getDbName(), foreignKey.getSchema(), foreignKey.getTableName());
                o.put(pa[i1].createJSON(translater, translater2));
            }
            JSONObject singleObject = new JSONObject();
            // nameIndex is the target's position in newTargets; for example, if only the third of
            // three targets has one path, map holds a single entry with nameIndex 2.
            singleObject.put("nameIndex", i);
            singleObject.put("target_relation", o);
            mapJA.put(singleObject);
        }
        WebUtils.printAsJSON(res, result);
    }
}
