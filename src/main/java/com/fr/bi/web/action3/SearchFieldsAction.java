/*
 * Searches a table and the tables the connection manager links to it for names containing a
 * keyword, for the search_fields_4_detail_tree_widget command. The starting table comes from the
 * JSON table_infor parameter. A table whose view name or PY name contains the upper-cased keyword
 * is added to the tables list, and each searched table's search4MatchedFieldViewName call fills
 * the shared field arrays. The response bundles tables, mainTables, fields, matchTables and
 * matchFields.
 */
package com.fr.bi.web.action3;

import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BIAbstractFieldDefine;
import com.fr.bi.data.BITableKey;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 在字段树面板中搜索关键所有的字段
 */
public class SearchFieldsAction extends BaseDesignAction {
    @Override
    public String getCMD() {
        return "search_fields_4_detail_tree_widget";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        String table_infor = WebUtils.getHTTPRequestParameter(req, "table_infor");
        String keyword = WebUtils.getHTTPRequestParameter(req, "keyword");
        // Upper-casing the keyword here and the names below makes matching case-insensitive. A
        // missing keyword becomes the empty string, which indexOf finds at 0, so every table then
        // matches.
        if(keyword!=null) {
            keyword = keyword.toUpperCase();
        } else {
            keyword = "";
        }
        JSONObject jo = new JSONObject(table_infor);
        // The key prefers md5_table_name over table_name, and schema_name and dbLink default to
        // null when absent.
        BITableKey tableKey = new BITableKey(jo.getString("connection_name"), jo.has("schema_name") ? jo.getString("schema_name") : null, jo.has("md5_table_name") ? jo.getString("md5_table_name") : jo.getString("table_name"), jo.has("dbLink") ? jo.getString("dbLink") : null);
        List<BITableKey> usedTables = new ArrayList<BITableKey>();
        List<JSONObject> matchedTable = new ArrayList<JSONObject>();
        List<JSONObject> mainTable = new ArrayList<JSONObject>();
        JSONArray matchedFields = new JSONArray();
        JSONArray matchedMainFields = new JSONArray();
        List<JSONObject> matchedMainTable = new ArrayList<JSONObject>();
        BIAbstractBusiTable table = CubeEngineUtils.findAnalysisTable(tableKey);
        if (table.getName4View(tableKey.getDbName()).toUpperCase().indexOf(keyword) >= 0 || table.getPYName(tableKey.getDbName()).toUpperCase().indexOf(keyword) >= 0) {
            matchedTable.add(table.asJsonWithTableSummaryInfor("",tableKey.getDbName()).put("isMainTable",false));
            // Only an exact, case-insensitive match of the whole name also lists the table under
            // matchTables: for the keyword "SALES", a table named "Sales" qualifies but
            // "Sales_Old" does not.
            if(ComparatorUtils.equals(table.getName4View(tableKey.getDbName()).toUpperCase(),keyword)||ComparatorUtils.equals(table.getPYName(tableKey.getDbName()).toUpperCase(),keyword)){
                matchedMainTable.add(table.asJsonWithTableSummaryInfor("",tableKey.getDbName()).put("isMainTable",false));
            }

        }
        table.search4MatchedFieldViewName(CubeEngineUtils.getTableTranslater2(tableKey.getDbName(),tableKey.getSchema(),tableKey.getTableName()), matchedFields, matchedMainFields, keyword, "", tableKey.getDbName(), false);
        // Recording the starting key before the linked-table walk keeps it from being searched a
        // second time.
        usedTables.add(tableKey);
        // usedTables is passed holding only the starting key. The contains check below makes each
        // linked table searched at most once, and unlike the starting table, linked tables never
        // enter matchTables.
        for (Object tableTo : BIConnectionManager.getInstance().analysisUseGetAllKeysByTargets(usedTables)) {
            for (BIAbstractFieldDefine entry : (Set<BIAbstractFieldDefine>) tableTo) {
                BITableKey tk = entry.createKey();
                if (!usedTables.contains(tk)) {
                    usedTables.add(tk);
                    BIAbstractBusiTable partTable = CubeEngineUtils.findAnalysisTable(tk);
                    if (partTable.getName4View(tk.getDbName()).toUpperCase().indexOf(keyword) >= 0 || partTable.getPYName(tk.getDbName()).toUpperCase().indexOf(keyword) >= 0) {
                        matchedTable.add(partTable.asJsonWithTableSummaryInfor("",tk.getDbName()).put("isMainTable",false));
                    }
                    partTable.search4MatchedFieldViewName(CubeEngineUtils.getTableTranslater2(tk.getDbName(),tk.getSchema(),tk.getTableName()),  matchedFields, matchedMainFields,keyword, "", tk.getDbName(), false);
                }
            }
        }
        WebUtils.printAsJSON(res, new JSONObject().put("tables", matchedTable).put("mainTables",mainTable).put("fields", matchedFields).put("matchTables",matchedMainTable).put("matchFields",matchedMainFields));
    }
}
