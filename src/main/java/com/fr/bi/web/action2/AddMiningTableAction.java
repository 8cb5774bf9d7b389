/*
 * Handles the add_etl_table command after the privilege check. It requires a "table" request
 * parameter that parses as a JSONObject, then registers a new MiningTable with
 * BIDataSourceManager.
 */
package com.fr.bi.web.action2;

import com.fr.bi.aconfig.BIDataSourceManager;
import com.fr.bi.data.db.MiningTable;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddMiningTableAction extends AbstractCMDAction {
    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String table = WebUtils.getHTTPRequestParameter(req, "table");
        // parsed only so that malformed input is rejected
        new JSONObject(table);
        MiningTable miningTable = new MiningTable();
        // The registration key is the name the new MiningTable itself reports.
        String tableName = miningTable.getTableName();
        BIDataSourceManager.getInstance().addMiningTable(tableName, miningTable);
    }

    @Override
    public String getCMD() {
        // Command name this action answers to.
        return "add_etl_table";
    }
}
