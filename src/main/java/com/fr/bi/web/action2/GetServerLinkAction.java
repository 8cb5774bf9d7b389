/*
 * Answers get_server_link with a JSON array of the server table data entries that are database
 * queries. Each entry gives its name, its SQL query and, where present, the name of the connection
 * it uses.
 */
package com.fr.bi.web.action2;

import com.fr.base.TableData;
import com.fr.data.impl.Connection;
import com.fr.data.impl.DBTableData;
import com.fr.data.impl.NameDatabaseConnection;
import com.fr.file.DatasourceManager;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetServerLinkAction extends AbstractCMDAction {

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        DatasourceManager manager = DatasourceManager.getInstance();
        Iterator iterator = manager.getTableDataNameIterator();
        JSONArray jo = new JSONArray();
        while (iterator.hasNext()) {
            String name = (String) iterator.next();
            TableData tableData = manager.getTableData(name);
            // Unlike the data link listing, table data that is not a database query is skipped
            // entirely, so the array can be shorter than the number of names.
            if (tableData instanceof DBTableData) {
                JSONObject object = new JSONObject();
                object.put("name", name);
                object.put("query", ((DBTableData) tableData).getQuery());
                Connection conn = ((DBTableData) tableData).getDatabase();
                // dataLinkName is set only for connections referenced by name; other connection
                // kinds leave the key absent.
                if (conn instanceof NameDatabaseConnection) {
                    object.put("dataLinkName", ((NameDatabaseConnection) conn).getName());
                }
                jo.put(object);
            }
        }
        WebUtils.printAsString(res, jo.toString());
    }

    @Override
    public String getCMD() {
        return "get_server_link";
    }
}
