// Stand-in for the host platform: picks the dialect of a connection from its database product name.
package com.fr.data.core.db.dialect;

import java.sql.Connection;

public class DialectFactory {

    private static final Dialect DEFAULT = new GeneralDialect("\"", "\"", false);

    public static Dialect getDefaultDialect() {
        return DEFAULT;
    }

    public static Dialect generateDialect(Connection connection) {
        String product = "";
        try {
            product = connection.getMetaData().getDatabaseProductName().toLowerCase();
        } catch (Exception e) {
            // unknown database: the default dialect
        }
        if (product.contains("oracle")) {
            return new OracleDialect();
        }
        if (product.contains("mysql") || product.contains("mariadb")) {
            return new GeneralDialect("`", "`", false);
        }
        if (product.contains("sql server")) {
            return new GeneralDialect("[", "]", true);
        }
        return DEFAULT;
    }
}
