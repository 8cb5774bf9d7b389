// Stand-in for the host platform: a data connection named in DatasourceManager, used through that name.
package com.fr.data.impl;

import com.fr.file.DatasourceManager;
import com.fr.general.Inter;

import java.io.Serializable;

public class NameDatabaseConnection implements Connection, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    protected transient Connection _database;

    public NameDatabaseConnection(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The connection registered under the name now.
     */
    protected Connection createDatabase() {
        Connection con = DatasourceManager.getInstance().getConnection(name);
        if (con == null) {
            throw new RuntimeException(Inter.getLocText("Can_not_find_Data_Connection") + ":" + name);
        }
        return con;
    }

    public java.sql.Connection createConnection() throws Exception {
        return createDatabase().createConnection();
    }

    public String getDriver() {
        return createDatabase().getDriver();
    }

    public String getOriginalCharsetName() {
        return createDatabase().getOriginalCharsetName();
    }

    public String getNewCharsetName() {
        return createDatabase().getNewCharsetName();
    }
}
