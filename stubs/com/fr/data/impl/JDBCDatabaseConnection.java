// Stand-in for the host platform: a JDBC data connection (driver, url, user, password) opened through DriverManager.
package com.fr.data.impl;

import com.fr.data.core.db.DBUtils;
import com.fr.stable.StringUtils;

import java.sql.DriverManager;

public class JDBCDatabaseConnection implements Connection, java.io.Serializable {

    private String driver;
    private String url;
    private String user;
    private String password;
    private String originalCharsetName;
    private String newCharsetName;

    public JDBCDatabaseConnection() {
    }

    public java.sql.Connection createConnection() throws Exception {
        if (StringUtils.isNotBlank(driver)) {
            Class.forName(driver);
        }
        return DriverManager.getConnection(url, user, password);
    }

    /**
     * Opens and closes a connection; throws when it cannot be opened.
     */
    public boolean testConnection() throws Exception {
        DBUtils.closeConnection(createConnection());
        return true;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getOriginalCharsetName() {
        return originalCharsetName;
    }

    public void setOriginalCharsetName(String originalCharsetName) {
        this.originalCharsetName = originalCharsetName;
    }

    public String getNewCharsetName() {
        return newCharsetName;
    }

    public void setNewCharsetName(String newCharsetName) {
        this.newCharsetName = newCharsetName;
    }
}
