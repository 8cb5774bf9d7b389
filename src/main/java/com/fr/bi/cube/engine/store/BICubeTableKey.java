package com.fr.bi.cube.engine.store;

import com.fr.bi.data.BITableKey;

/**
 * Key of a business table whose data is read into the cube.
 */
public class BICubeTableKey extends BITableKey {

    private static final long serialVersionUID = -7105938723316617082L;

    public BICubeTableKey(String dbName, String schema, String tableName, String showName, String dbLink) {
        super(dbName, schema, tableName, showName, dbLink);
    }
}
