/*
 * Builds the list of tables a target filter can use, for the
 * get_data_structure_when_adding_target_filter command. Each target in the targets JSON array
 * names its table through table_infor or statistics_element. These table objects are given a
 * display text and collected once per table key. Tables linked to them by primary and foreign keys
 * are then appended with a sonTable entry, and the response object's targets member holds the
 * combined array.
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
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 指标过滤获取数据结构
 */
public class TargetFilterStructureAction extends BaseDesignAction {
    @Override
    public String getCMD() {
        return "get_data_structure_when_adding_target_filter";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        String jsonStr = WebUtils.getHTTPRequestParameter(req, "targets");

        JSONArray targets = new JSONArray(jsonStr);
        List<BITableKey> usedTables = new ArrayList<BITableKey>();
        JSONArray tables = new JSONArray();
        for (int i = 0; i < targets.length(); i++) {
            JSONObject target = targets.getJSONObject(i);
            JSONObject table = null;
            if (target.has("table_infor")) {
                table = target.getJSONObject("table_infor");
            } else if (target.has("statistics_element")) {
                table = target.getJSONObject("statistics_element");
            }
            if (table == null) {
                continue;
            }
            String table_name = null;
            if (table.has("table_name")) {
                table_name = table.getString("table_name");
            }
            // md5_table_name, when present, replaces the table name used in the key, while the
            // plain table_name is passed alongside it. Both stay null when table_name is absent.
            String md5tableName = table_name;
            if (table.has("md5_table_name")) {
                md5tableName = table.getString("md5_table_name");
            }
            BITableKey tableKey = new BITableKey(table.getString("connection_name"), table.has("schema_name") ? table.getString("schema_name") : null, md5tableName, table_name, table.has("dbLink") ? table.getString("dbLink") : null);
            BITableFieldDefine define;
            if (table.has("field_name")) {
                define = new BITableFieldDefine(tableKey.getDbName(),tableKey.getSchema(),tableKey.getTableName(),tableKey.getShowName(),table.getString("field_name"));
            } else {
                define = new BITableFieldDefine(tableKey.getDbName(),tableKey.getSchema(),tableKey.getTableName());
            }
            // This field define is built only to obtain table_name_text from its JSON, which is
            // copied into the client's table object. The copy happens even when the key is a
            // duplicate and the object is not added again.
            JSONObject jo = define.createJSON(CubeEngineUtils.getTableTranslater2(define.getDbName(),define.getSchema(),define.getTableName()));
            if(jo.has("table_name_text")){
                table.put("table_name_text",jo.get("table_name_text"));
            }
            if (!usedTables.contains(tableKey)) {
                tables.put(table);
                usedTables.add(tableKey);
            }
        }
        // usedTables now holds every directly named table, so the key walk starts from all of
        // them. Each linked key not yet seen is added once, with its map value stored as sonTable.
        for (Object tableTo : BIConnectionManager.getInstance().analysisUseGetPriAndForKeysByTargets(usedTables)) {
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) tableTo).entrySet()) {
                BITableKey tableKey = ((BIAbstractFieldDefine) entry.getKey()).createKey();
                if (!usedTables.contains(tableKey)) {
                    usedTables.add(tableKey);
                    JSONObject table = tableKey.createJSON(CubeEngineUtils.getTableTranslater2(tableKey.getDbName(), tableKey.getSchema(), tableKey.getTableName()));
                    table.put("sonTable", entry.getValue());
                    tables.put(table);
                }
            }
        }
        JSONObject retJO = new JSONObject();
        retJO.put("targets", tables);
        WebUtils.printAsJSON(res, retJO);
    }

}
