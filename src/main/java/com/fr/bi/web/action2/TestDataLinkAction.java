/*
 * Handles "test_data_link_name": finds the JDBC connection registered under the "name" parameter,
 * tests it, and replies with the text of a JSON object whose "success" flag says whether the test
 * passed.
 */
package com.fr.bi.web.action2;

import com.fr.base.FRContext;
import com.fr.data.impl.JDBCDatabaseConnection;
import com.fr.file.DatasourceManager;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestDataLinkAction extends AbstractCMDAction {

	@Override
	protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String name = WebUtils.getHTTPRequestParameter(req, "name");
		DatasourceManager manager = DatasourceManager.getInstance();
		Iterator connectionNameIterator = manager.getConnectionNameIterator();
		// Stays a new, unconfigured JDBCDatabaseConnection if no registered name matches or the
		// match is not a JDBC connection; in that case this object is the one tested.
		JDBCDatabaseConnection con = new JDBCDatabaseConnection();
		while (connectionNameIterator.hasNext()) {
			String database_name = (String) connectionNameIterator.next();
			if (name.equals(database_name)) {
				if (manager.getConnection(database_name) instanceof JDBCDatabaseConnection) {
					con = (JDBCDatabaseConnection) manager.getConnection(database_name);
				}
			}
		}
		JSONObject jo = new JSONObject();
		try {
			con.testConnection();
			jo.put("success", true);
		} catch (Exception e) {
			FRContext.getLogger().errorWithServerLevel(e.getMessage(), e );
			jo.put("success", false);
		}
		WebUtils.printAsString(res, jo.toString());
	}

	@Override
	public String getCMD() {
		return "test_data_link_name";
	}
}
