package com.fr.bi.cube.engine.store;

import com.fr.bi.data.BITableKey;

/**
 * Key of an ETL table, built from other tables of the cube. Its level is how many ETL steps lie
 * below it, so lower levels are built first.
 */
public class BIETLTableKey extends BITableKey {

    private static final long serialVersionUID = 2879347203748920465L;

    private static final String ETL_DB_NAME = "__FR_BI_ETL__";

    private int level;

    public BIETLTableKey(String tableName) {
        this(tableName, tableName, 0);
    }

    public BIETLTableKey(String md5TableName, String showName, int level) {
        super(ETL_DB_NAME, null, md5TableName, showName, null);
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
