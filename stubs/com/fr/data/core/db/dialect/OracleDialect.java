// Stand-in for the host platform: the Oracle dialect (ROWNUM, database links).
package com.fr.data.core.db.dialect;

import com.fr.data.core.db.dml.Table;
import com.fr.stable.StringUtils;

public class OracleDialect extends GeneralDialect {

    public OracleDialect() {
        super("\"", "\"", false);
    }

    /**
     * The suffix that names a table through a database link: "@link", or "" without one.
     */
    public static String getDBLinkValue(String dbLink) {
        return StringUtils.isBlank(dbLink) ? StringUtils.EMPTY : "@" + dbLink;
    }

    public String getTopNRowSql(int n, Table table) {
        return "SELECT * FROM " + table2SQL(table) + " WHERE ROWNUM <= " + n;
    }
}
