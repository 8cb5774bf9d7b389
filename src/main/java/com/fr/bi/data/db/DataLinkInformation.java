/*
 * Carries a JDBC connection's settings from a posted JSON object to a JDBCDatabaseConnection:
 * parseJSON fills the six fields, and createJDBCDatabaseConnection copies them onto a new
 * connection, so parseJSON has to run first or every setting stays null.
 */
package com.fr.bi.data.db;

import com.fr.data.impl.JDBCDatabaseConnection;
import com.fr.json.JSONObject;
import com.fr.json.JSONParser;

/**
 * A JDBC data connection as the link pane posts it (the keys get_data_link writes).
 */
public class DataLinkInformation implements JSONParser {
	private String driver;
	private String url;
	private String user;
	private String password;
	private String originalCharsetName;
	private String newCharsetName;

	public DataLinkInformation() {
	}

	@Override
	public void parseJSON(JSONObject jo) throws Exception {
		// An absent key sets its field to null rather than keeping an earlier value, so parsing a
		// second object never mixes two connections.
		driver = jo.has("driver") ? jo.getString("driver") : null;
		url = jo.has("url") ? jo.getString("url") : null;
		user = jo.has("user") ? jo.getString("user") : null;
		password = jo.has("password") ? jo.getString("password") : null;
		originalCharsetName = jo.has("originalCharsetName") ? jo.getString("originalCharsetName") : null;
		newCharsetName = jo.has("newCharsetName") ? jo.getString("newCharsetName") : null;
	}

	public JDBCDatabaseConnection createJDBCDatabaseConnection() {
		JDBCDatabaseConnection connection = new JDBCDatabaseConnection();
		connection.setDriver(driver);
		connection.setURL(url);
		connection.setUser(user);
		connection.setPassword(password);
		connection.setOriginalCharsetName(originalCharsetName);
		connection.setNewCharsetName(newCharsetName);
		return connection;
	}
}
