// Stand-in for the host platform: a database table named by schema and name.
package com.fr.data.core.db.dml;

import com.fr.data.core.db.dialect.Dialect;

public class Table {

    private String schema;
    private String name;

    public Table(String schema, String name) {
        this.schema = schema;
        this.name = name;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public String toStatementSQLString(Dialect dialect) {
        return dialect.table2SQL(this);
    }
}
