/*
 * Looks up one table in the caller's design packages and returns its field details as a JSON
 * object for the get_accessable_fields_of_one_table command. Request parameters give the package,
 * connection, schema, table and database link. A missing session and a table that is not found
 * both produce an empty JSON object.
 */
package com.fr.bi.web.action3;

import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.json.JSONObject;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 分析用户主题下的表的字段
 */
public class FieldsOfTableAction extends BaseDesignAction {

    @Override
    public String getCMD() {
        return "get_accessable_fields_of_one_table";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        SessionIDInfor se = SessionDealWith.getSessionIDInfor(sessionID);
        if (!(se instanceof BIDesignSessionIDInfo)) {
            WebUtils.printAsJSON(res, new JSONObject());
            return;
        }
        BIDesignSessionIDInfo user = (BIDesignSessionIDInfo) se;
        String busiPackName = WebUtils.getHTTPRequestParameter(req, "package_name");
        String connectionName = WebUtils.getHTTPRequestParameter(req, "connection_name");

        String ss = WebUtils.getHTTPRequestParameter(req, "schema_name");
        String table_name = WebUtils.getHTTPRequestParameter(req, "table_name");
        String dbLink = WebUtils.getHTTPRequestParameter(req, "dbLink");
        String ignoreUseable = WebUtils.getHTTPRequestParameter(req, "ignore_useable");
        // Only a case-insensitive "true" turns this on, and an absent parameter or any other text
        // leaves it false. The value is passed to the JSON builder as its SAP-table flag.
        boolean isSAPTable = ignoreUseable == null ? false : Boolean.valueOf(ignoreUseable);
        // The client may send the literal text "null" for a missing schema, so it is turned into a
        // real null before the lookup.
        if ("null".equals(ss)) {
            ss = null;
        }
        BIAbstractBusiTable table = CubeEngineUtils.findDesignTableInPack(connectionName, ss, table_name, dbLink, user);
        if (table != null) {
            JSONObject record = table.asJsonWithFieldDetailInfor(busiPackName, connectionName, isSAPTable, false);
            WebUtils.printAsJSON(res, record);
        } else {
            WebUtils.printAsJSON(res, new JSONObject());
        }
    }

}
