/*
 * Answers the get_data_link command with a JSON array that describes each connection name the
 * datasource manager holds. The array is written to the response as a plain string once the base
 * class's privilege check has passed.
 */
package com.fr.bi.web.action2;

import com.fr.data.impl.Connection;
import com.fr.data.impl.JDBCDatabaseConnection;
import com.fr.file.DatasourceManager;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetDataLinkAction extends AbstractCMDAction {

    @Override
    public String getCMD() {
        return "get_data_link";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        DatasourceManager manager = DatasourceManager.getInstance();
        Iterator iterator = manager.getConnectionNameIterator();
        JSONArray jo = new JSONArray();
        while (iterator.hasNext()) {
            String name = (String) iterator.next();
            Connection connection = manager.getConnection(name);
            JSONObject object = new JSONObject();
            // Only JDBC connections get their fields filled. Any other connection type still adds
            // an empty object below, so the array has exactly one entry per connection name, in
            // iterator order.
            if (connection instanceof JDBCDatabaseConnection) {
                object.put("name", name);
                object.put("driver", connection.getDriver());
                object.put("url", ((JDBCDatabaseConnection) connection).getURL());
                object.put("user", ((JDBCDatabaseConnection) connection).getUser());
                object.put("originalCharsetName", connection.getOriginalCharsetName());
                object.put("newCharsetName", connection.getNewCharsetName());
            }
            jo.put(object);
        }
        WebUtils.printAsString(res, jo.toString());
    }
}
