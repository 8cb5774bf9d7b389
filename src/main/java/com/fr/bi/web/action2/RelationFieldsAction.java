/*
 * Answers "get_fields_4_relation_in_table" with one JSON object that describes a table's fields
 * for relation setup. It finds the table in the named package by connection, normalized schema and
 * hashed table name, then serializes the table's field details. When the connection manager holds
 * an Excel column mapping for the same table key, it also adds "hasExcel" and "excelMap".
 */
package com.fr.bi.web.action2;

import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BIAbstractTableDefine;
import com.fr.bi.data.BITableKey;
import com.fr.bi.data.db.FieldExcelColumn;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RelationFieldsAction extends AbstractCMDAction {
    @Override
    public String getCMD() {
        return "get_fields_4_relation_in_table";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String packName = WebUtils.getHTTPRequestParameter(req, "package_name");
        String connectionName = WebUtils.getHTTPRequestParameter(req, "connection_name");
        String tableName = WebUtils.getHTTPRequestParameter(req, "table_name");
        String md5TableName = WebUtils.getHTTPRequestParameter(req, "md5_table_name");
        String schemaName = WebUtils.getHTTPRequestParameter(req, "schema_name");
        String dbName = WebUtils.getHTTPRequestParameter(req, "dbLink");
        schemaName = BIAbstractTableDefine.schemaNullCheck(schemaName);
        // Without md5_table_name, the plain table_name is used both for the lookup and as the
        // hashed name in the key; for example, table_name "orders" gives md5TableName "orders".
        if (md5TableName == null) {
            md5TableName = tableName;

        }
        JSONObject jo;
        BIAbstractBusiTable biAbstractBusiTable = CubeEngineUtils.findTableInPackage(packName, connectionName, schemaName, md5TableName);
        if (biAbstractBusiTable != null) {
            jo = biAbstractBusiTable.asJsonWithFieldDetailInfor(packName, connectionName, true, true);
        } else {
            // The response keeps a "fields" key even when the table is not in the package.
            jo = new JSONObject();
            jo.put("fields", new JSONObject());
        }
        // The key combines both the hashed and the plain table name with the database link, so the
        // Excel mapping is matched on all five values.
        BITableKey key = new BITableKey(connectionName, schemaName, md5TableName, tableName, dbName);
        FieldExcelColumn excel = BIConnectionManager.getInstance().getFieldExcelColumn(key);
        // Without a mapping, "hasExcel" is left out of the response rather than set to false.
        if (excel != null) {
            jo.put("hasExcel", true);
            jo.put("excelMap", excel.createJSON());
        }
        WebUtils.printAsJSON(res, jo);
    }

}
