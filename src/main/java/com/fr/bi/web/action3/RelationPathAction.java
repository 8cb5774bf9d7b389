/*
 * Builds every table-relation path between a target and a dimension, both given as JSON request
 * parameters, and returns them as a JSON array of paths.
 * UnavailableDimensionMapsAction.createNewRelationListByJson works out the paths from the target's
 * table_infor object and the dimension object. Each inner array is one path.
 */
package com.fr.bi.web.action3;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.aconfig.BITableTranslater;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableField;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RelationPathAction extends BaseDesignAction{


    @Override
    public String getCMD() {
        return "get_full_path_by_a_target_and_a_dimension";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws Exception {
        String name = WebUtils.getHTTPRequestParameter(req, "target");
        String fields = WebUtils.getHTTPRequestParameter(req, "dimension");
        BITableRelation[][] trss = UnavailableDimensionMapsAction.createNewRelationListByJson(new JSONObject(name).getJSONObject("table_infor"), new JSONObject(fields));
        JSONArray ja_path = new JSONArray();
        // A null result gives an empty outer array rather than an error.
        if (trss!= null) {
            for (int i = 0; i < trss.length; i++) {
                JSONArray ja = new JSONArray();
                BITableRelation[] trs = trss[i];
                for (int j = 0; j < trs.length; j++) {
                    BITableField primary = trs[j].getPrimaryKey();
                    BITableField foreign = trs[j].getForeignKey();
                    // Each relation is serialised with the translaters looked up by the database,
                    // schema and table of its primary and foreign key fields, so both ends are
                    // resolved for every relation.
                    BITableTranslater primaryTranslater = CubeEngineUtils.getTableTranslater2(primary.getDbName(),primary.getSchema(), primary.getTableName());
                    BITableTranslater foreignTranslater =  CubeEngineUtils.getTableTranslater2(foreign.getDbName(), foreign.getSchema(), foreign.getTableName());
                    ja.put(trs[j].createJSON(primaryTranslater, foreignTranslater));
                }
                ja_path.put(ja);
            }
        }
        WebUtils.printAsJSON(res, ja_path);
    }
}
