// Stand-in for the host platform: how SQL is written for one kind of database.
package com.fr.data.core.db.dialect;

import com.fr.data.core.db.dml.Table;

public interface Dialect {

    int getFetchSize();

    /**
     * The table's quoted name, with its schema when it has one.
     */
    String table2SQL(Table table);

    String column2SQL(String column);

    /**
     * A query for the first n rows of the table.
     */
    String getTopNRowSql(int n, Table table);
}
