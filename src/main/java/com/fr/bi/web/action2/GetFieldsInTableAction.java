/*
 * Handles "get_fields_in_table" by finding a business table and returning its field details as
 * JSON. It looks first in the requested package, then in each package the cube manager lists for
 * the table's key, and finally builds a new database table. Any Excel column mapping registered
 * for the same key is added to the result.
 */
package com.fr.bi.web.action2;

import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.aconfig.BIDBBusiTable;
import com.fr.bi.cube.engine.CubeManager;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableKey;
import com.fr.bi.data.db.FieldExcelColumn;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;
import com.fr.web.utils.WebUtils;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetFieldsInTableAction extends AbstractCMDAction {
    @Override
    public String getCMD() {
        return "get_fields_in_table";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String packageName = WebUtils.getHTTPRequestParameter(req, "package_name");
        String connectionName = WebUtils.getHTTPRequestParameter(req, "connection_name");
        String tableName = WebUtils.getHTTPRequestParameter(req, "table_name");
        String schema = WebUtils.getHTTPRequestParameter(req, "schema_name");
        String mdTableName = WebUtils.getHTTPRequestParameter(req, "md5_table_name");
        // Without md5_table_name, the plain table name serves as the lookup name for both the
        // package search and the key.
        if (StringUtils.isEmpty(mdTableName)) {
            mdTableName = tableName;
        }
        String filter = WebUtils.getHTTPRequestParameter(req, "isRefresh");
        String dbLink = WebUtils.getHTTPRequestParameter(req, "dbLink");
        BIAbstractBusiTable table = CubeEngineUtils.findTableInPackage(packageName, connectionName, schema, mdTableName);
        if (table == null) {

            Iterator it = CubeManager.getCubeManager().getPackageNameIterator(new BITableKey(connectionName, schema, mdTableName, dbLink));
            while (it.hasNext()) {
                // packageName is replaced on each pass. If no package holds the table, the JSON
                // uses the last listed name, or the requested one when none are listed.
                packageName = (String) it.next();
                table = CubeEngineUtils.findTableInPackage(packageName, connectionName, schema, mdTableName);
                if (table != null) {
                    break;
                }
            }
            if (table == null) {
                // This fallback table uses the plain table name, not mdTableName.
                table = new BIDBBusiTable(connectionName, schema, tableName, dbLink);
            }
        }
        // Any non-empty isRefresh value sets this flag to true, whatever its content.
        JSONObject jo = table.asJsonWithFieldDetailInfor4BIConfigure(packageName, connectionName, !StringUtils.isEmpty(filter));
        BITableKey key = new BITableKey(connectionName, schema, mdTableName, dbLink);
        FieldExcelColumn fieldExcelColumn = BIConnectionManager.getInstance().getFieldExcelColumn(key);
        if (fieldExcelColumn != null) {
            jo.put("hasExcel", true);
            jo.put("excelMap", fieldExcelColumn.createJSON());
        }
        WebUtils.printAsJSON(res, jo);
    }
}
