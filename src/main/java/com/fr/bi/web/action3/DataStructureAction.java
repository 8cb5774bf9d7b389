/*
 * Handles "get_data_structure_when_adding_dimension" by reading a JSON array of targets and
 * turning each target's table description into a BITableKey. BIConnectionManager is then asked for
 * the field definitions linked to those keys. One JSON entry per distinct table is returned under
 * "targets": the requested tables come first in request order, followed by related tables in the
 * order the manager's sets yield them. The keys list serves as the shared de-duplication record
 * for both phases.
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataStructureAction extends BaseDesignAction {

    @Override
    public String getCMD() {
        return "get_data_structure_when_adding_dimension";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws Exception {
        // The parameter must be JSON array text, or the JSONArray constructor throws.
        String str = WebUtils.getHTTPRequestParameter(req, "targets");
        JSONArray targets = new JSONArray(str);
        List<BITableKey> keys = new ArrayList<BITableKey>();
        JSONArray allKeys = new JSONArray();
        for (int i = 0; i < targets.length(); i++) {
            JSONObject dimension = targets.getJSONObject(i);
            JSONObject item = null;
            // "table_infor" takes precedence over "statistics_element", and a target with neither
            // is skipped.
            if (dimension.has("table_infor")) {
                item = dimension.getJSONObject("table_infor");
            } else if (dimension.has("statistics_element")) {
                item = dimension.getJSONObject("statistics_element");
            }
            if (item != null) {
                String tableName = item.getString("table_name");
                // When "md5_table_name" is present it becomes the key's table name, while the
                // plain table_name is still passed as the next argument.
                String md5TableName = tableName;
                if (item.has("md5_table_name")){
                    md5TableName = item.getString("md5_table_name");
                }
                BITableKey tk = new BITableKey(item.getString("connection_name"),
                        item.has("schema_name") ? item.getString("schema_name") : null, md5TableName, tableName,
                        item.has("dbLink") ? item.getString("dbLink") : null);
                // With "field_name" the definition names that field, otherwise the whole table;
                // here it is used only to fetch a translated table name.
                BITableFieldDefine f;
                if (item.has("field_name")) {
                    f = new BITableFieldDefine(tk.getDbName(), tk.getSchema(), tk.getTableName(), item.getString("field_name"));
                } else {
                    f = new BITableFieldDefine(tk.getDbName(), tk.getSchema(), tk.getTableName());
                }
                // Only "table_name_text" is copied from the translated JSON, and it is added to
                // the request's own item object, which is what gets output.
                JSONObject translate = f.createJSON(CubeEngineUtils.getTableTranslater2(f.getDbName(), f.getSchema(), f.getTableName()));
                if (translate.has("table_name_text")) {
                    item.put("table_name_text", translate.get("table_name_text"));
                }
                // List.contains relies on BITableKey equality, so two targets on the same table
                // yield one entry, namely the first target's item.
                if (!keys.contains(tk)) {
                    allKeys.put(item);
                    keys.add(tk);
                }
            }
        }
        // Each returned set holds field definitions, and only a table not seen yet adds an entry,
        // written in the definition's own JSON form rather than the item form.
        Iterator<Set<BIAbstractFieldDefine>> it = BIConnectionManager.getInstance().analysisUseGetAllKeysByTargets(keys).iterator();
        while (it.hasNext()) {
            Set<BIAbstractFieldDefine> s = it.next();
            Iterator<BIAbstractFieldDefine> sit = s.iterator();
            while (sit.hasNext()) {
                BIAbstractFieldDefine define = sit.next();
                BITableKey key = define.createKey();
                if (!keys.contains(key)) {
                    keys.add(key);
                    allKeys.put(define.createJSON(CubeEngineUtils.getTableTranslater2(define.getDbName(), define.getSchema(), define.getTableName())));
                }
            }
        }
        JSONObject jo = new JSONObject();
        jo.put("targets", allKeys);
        WebUtils.printAsJSON(res, jo);
    }

}
