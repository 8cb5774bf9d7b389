/*
 * Handles "updata_data_link". It parses the "linkData" JSON into a new JDBC connection and keeps
 * the stored password when the JSON carries none. It renames the old entry when the name changed,
 * stores the connection under the new name, and writes the whole data source manager back as a
 * resource so the change is saved.
 */
package com.fr.bi.web.action2;

import com.fr.base.FRContext;
import com.fr.bi.data.db.DataLinkInformation;
import com.fr.data.impl.JDBCDatabaseConnection;
import com.fr.file.DatasourceManager;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 更新数据连接
 * 
 */
public class UpdateDataLinkAction extends AbstractCMDAction {

	@Override
	protected void actionCMDPrivilegePassed(HttpServletRequest req,
			HttpServletResponse res) throws Exception {
		String data = WebUtils.getHTTPRequestParameter(req, "linkData");
		String oldName = WebUtils.getHTTPRequestParameter(req, "oldName");

		JSONObject jo = new JSONObject(data);
		// An empty default is kept when "name" is absent from the JSON.
		String newName = "";
		if (jo.has("name")) {
			newName = jo.getString("name");
		}
		// 创建数据连接
		DataLinkInformation dw = new DataLinkInformation();
		dw.parseJSON(jo);
		// The connection is built only from the JSON, so every setting the client omits comes from
		// DataLinkInformation's defaults, except the password handled below.
		JDBCDatabaseConnection conn = dw.createJDBCDatabaseConnection();
		// 替换连接
		DatasourceManager manager = DatasourceManager.getInstance();
		// the link list sends no password, so an edit without one keeps the stored password
		if (!jo.has("password") && manager.getConnection(oldName) instanceof JDBCDatabaseConnection) {
			conn.setPassword(((JDBCDatabaseConnection) manager.getConnection(oldName)).getPassword());
		}
		// The rename runs before the put, so the new connection is stored under the name the old
		// entry was moved to.
		if (!ComparatorUtils.equals(oldName, newName)){
			manager.renameConnection(oldName, newName);
		}
		manager.putConnection(newName, conn);
		FRContext.getCurrentEnv().writeResource(manager);

	}

	@Override
	public String getCMD() {
		return "updata_data_link";
	}

}
