/*
 * Filters the JSON array in the dimensions parameter down to those whose table is related to the
 * target's table. The kept dimension objects are printed as a JSON string in input order.
 * isRelated parses the target again for every dimension and reuses one BITableConf for both
 * parses.
 */
package com.fr.bi.web.action3;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableConf;
import com.fr.bi.data.BITableKey;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RelativeDimensionAction extends BaseDesignAction {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res,
                          String sessionIDInfo) throws Exception {
        String target = WebUtils.getHTTPRequestParameter(req, "target");
        String dimensionsStr = WebUtils.getHTTPRequestParameter(req, "dimensions");
        JSONArray dimensionsArray = new JSONArray(dimensionsStr);
        JSONObject targetJO = new JSONObject(target);
        JSONArray result = new JSONArray();
        int len = dimensionsArray.length();
        for(int i =0;i<len;i++){
            JSONObject dimension = dimensionsArray.getJSONObject(i);
            if(isRelated(targetJO, dimension)){
                result.put(dimension);
            }
        }
        WebUtils.printAsString(res, result.toString());
    }

    /**
     * A dimension is rejected only when its table key differs from the target's and no relation
     * path exists. Every other combination counts as related.
     */
    private static boolean isRelated(JSONObject target, JSONObject dimension) throws Exception {
        BITableConf conf = new BITableConf();
        conf.parseJSON(target);
        BITableKey targetKey = conf.createKey();

        conf.parseJSON(dimension);
        BITableKey dimensionKey = conf.createKey();
        // Only the target-to-dimension direction is queried, and only a null result counts as no
        // path, so an empty array still counts as related.
        BITableRelation[][] paths = CubeEngineUtils.getRelationPathsBetween(targetKey, dimensionKey);
        // Keys are compared with equals, so a dimension on the target's own table is kept even
        // when no path is returned.
        if(!targetKey.equals(dimensionKey) && paths==null) {
            return false;
        }

        return true;
    }

    @Override
    public String getCMD() {
        return "get_relative_dimension_from_target";
    }
}
