// Stand-in for the host platform: a dialect given by its identifier quotes and its first-n-rows form.
package com.fr.data.core.db.dialect;

import com.fr.data.core.db.dml.Table;
import com.fr.stable.StringUtils;

public class GeneralDialect implements Dialect {

    private static final int FETCH_SIZE = 500;

    private String openQuote;
    private String closeQuote;
    /**
     * true: "SELECT TOP n", false: "LIMIT n"
     */
    private boolean top;

    public GeneralDialect(String openQuote, String closeQuote, boolean top) {
        this.openQuote = openQuote;
        this.closeQuote = closeQuote;
        this.top = top;
    }

    public int getFetchSize() {
        return FETCH_SIZE;
    }

    public String table2SQL(Table table) {
        String name = column2SQL(table.getName());
        return StringUtils.isBlank(table.getSchema()) ? name : column2SQL(table.getSchema()) + "." + name;
    }

    public String column2SQL(String column) {
        // a quote inside the name is doubled
        return openQuote + column.replace(closeQuote, closeQuote + closeQuote) + closeQuote;
    }

    public String getTopNRowSql(int n, Table table) {
        if (top) {
            return "SELECT TOP " + n + " * FROM " + table2SQL(table);
        }
        return "SELECT * FROM " + table2SQL(table) + " LIMIT " + n;
    }
}
