/*
 * Handles the "add_etl_table" command. It parses the "table" request parameter as JSON into a new
 * ETLTable and registers that table with the data source manager under the name the table itself
 * reports. No response body is written.
 */
package com.fr.bi.web.action2;

import com.fr.bi.aconfig.BIDataSourceManager;
import com.fr.bi.data.db.ETLTable;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddEtlTableAction extends AbstractCMDAction {

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String tableString = WebUtils.getHTTPRequestParameter(req, "table");
        JSONObject tableJson = new JSONObject(tableString);
        ETLTable table = new ETLTable();
        table.parseJSON(tableJson);
        String tableName = table.getTableName();
        BIDataSourceManager.getInstance().addETLTable(tableName, table);

    }

    @Override
    public String getCMD() {
        return "add_etl_table";
    }
}
