/*
 * Decides whether the detail tables in the tables parameter are linked by relation paths, and
 * prints "true" or "false" as plain text. Each entry is parsed into a BITableConf and reduced to
 * its BITableKey, and duplicate keys are dropped. The pairwise test in isIndependent looks for
 * paths in both directions.
 */
package com.fr.bi.web.action3;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableConf;
import com.fr.bi.data.BITableKey;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CheckDetailTablesAction extends BaseDesignAction {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res,
                          String sessionIDInfo) throws Exception {
        String tables = WebUtils.getHTTPRequestParameter(req, "tables");
        JSONArray tablesArray = new JSONArray(tables);
        List<BITableKey> tableKeys = new ArrayList<BITableKey>();
        for (int i = 0; i < tablesArray.length(); i++) {
            JSONObject json = tablesArray.getJSONObject(i);
            BITableConf tableConf = new BITableConf();
            tableConf.parseJSON(json);
            BITableKey key = tableConf.createKey();
            if(!tableKeys.contains(key)) {
                tableKeys.add(key);
            }
        }
        boolean allIsCorrect = true;
        // Each table except the last must reach at least one later table, or the answer is false.
        // Example: with keys A, B, C, where A relates to C but B does not relate to C, the answer
        // is false, because C is B's only later partner. With zero or one key the loop does not
        // run and the answer is true.
        for(int i=0; i<tableKeys.size()-1; i++){
            boolean isIndependent = true;
            for(int j=i+1; j<tableKeys.size(); j++){
                if(isIndependent(tableKeys.get(i), tableKeys.get(j))== false){
                    isIndependent = false;
                }
            }
            if(isIndependent == true){
                allIsCorrect = false;
            }
        }
        WebUtils.printAsString(res, allIsCorrect==true?"true":"false");
    }

    /**
     * Two keys are independent only when neither direction returns a non-empty path array; null
     * and empty results are treated alike.
     */
    private boolean isIndependent(BITableKey key1, BITableKey key2) {
        boolean isIndependent = true;
        BITableRelation[][] paths = CubeEngineUtils.getRelationPathsBetween(key1, key2);
        if(paths!=null && paths.length>0){
            isIndependent = false;
        }
        BITableRelation[][] paths2 = CubeEngineUtils.getRelationPathsBetween(key2, key1);
        if(paths2!=null && paths2.length>0){
            isIndependent = false;
        }
        return isIndependent;
    }

    @Override
    public String getCMD() {
        return "check_detail_tables_correct";
    }
}
