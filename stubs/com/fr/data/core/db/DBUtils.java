// Stand-in for the host platform: JDBC helpers (quiet close, column names of a query).
package com.fr.data.core.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

public class DBUtils {

    public static void closeConnection(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ignore) {
        }
    }

    public static void closeResultSet(ResultSet resultSet) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (Exception ignore) {
        }
    }

    public static void closeStatement(Statement statement) {
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The columns of the query's result, read from the statement's metadata (the query is run for
     * at most one row when the driver gives no metadata before it).
     */
    public static ColumnInformation[] checkInColumnInformation(Connection connection, String sql) throws Exception {
        PreparedStatement statement = connection.prepareStatement(sql);
        ResultSet resultSet = null;
        try {
            ResultSetMetaData meta = statement.getMetaData();
            if (meta == null) {
                statement.setMaxRows(1);
                resultSet = statement.executeQuery();
                meta = resultSet.getMetaData();
            }
            ColumnInformation[] columns = new ColumnInformation[meta.getColumnCount()];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = new ColumnInformation(meta.getColumnLabel(i + 1));
            }
            return columns;
        } finally {
            closeResultSet(resultSet);
            closeStatement(statement);
        }
    }
}
