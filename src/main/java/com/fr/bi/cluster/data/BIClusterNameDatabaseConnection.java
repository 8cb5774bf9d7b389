/*
 * Resolves a named database connection in cluster mode by asking the master for it; only the name
 * of the wrapped connection is kept.
 */
package com.fr.bi.cluster.data;

import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.data.impl.Connection;
import com.fr.data.impl.NameDatabaseConnection;
import com.fr.general.Inter;

/**
 * 集群模式使用namedatabaseconnection
 */
public class BIClusterNameDatabaseConnection extends NameDatabaseConnection {

    private static final long serialVersionUID = 9140379325330526820L;

    public BIClusterNameDatabaseConnection(NameDatabaseConnection nameDatabaseConnection) {
        super(nameDatabaseConnection.getName());
    }

    /**
     * The master is asked only on the first call, and the result is kept in _database for later
     * calls. An unknown name throws instead of leaving _database null.
     */
    protected Connection createDatabase() {
        if (_database == null) {
            Connection con = BIClusterUtils.getMasterConnection(getName());
            if (con == null) {
                throw new RuntimeException(Inter.getLocText("Can_not_find_Data_Connection") + ":" + getName());
            }
            _database = con;
        }
        return _database;
    }
}
