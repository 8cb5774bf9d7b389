// Stand-in for the host platform: base of a SQL statement on one table.
package com.fr.data.core.db.dml;

import com.fr.data.core.db.dialect.Dialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class AbstractDML {

    protected Dialect dialect;
    private Table table;

    public AbstractDML(Table table, Dialect dialect) {
        this.table = table;
        this.dialect = dialect;
    }

    public Table getTable() {
        return table;
    }

    protected abstract PreparedStatement createPreparedStatementByValidatedParameters(Connection con) throws SQLException;

    public abstract String toSQL();
}
