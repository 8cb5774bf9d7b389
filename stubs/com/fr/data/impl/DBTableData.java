// Stand-in for the host platform: a data set given by a connection and a SQL query; its rows are read on first use.
package com.fr.data.impl;

import com.fr.base.TableData;
import com.fr.data.AbstractDataModel;
import com.fr.data.core.db.DBUtils;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.script.Calculator;
import com.fr.stable.Primitive;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DBTableData implements TableData, java.io.Serializable {

    private Connection database;
    private String query;

    public DBTableData() {
    }

    public DBTableData(Connection database, String query) {
        this.database = database;
        this.query = query;
    }

    public Connection getDatabase() {
        return database;
    }

    public String getQuery() {
        return query;
    }

    public DataModel createDataModel(Calculator calculator) {
        return new DBDataModel();
    }

    /**
     * The query's rows, column names from the result's metadata; a SQL NULL is Primitive.NULL.
     */
    private class DBDataModel extends AbstractDataModel {

        private String[] columnNames;
        private List<Object[]> rows;

        private void load() throws TableDataException {
            if (rows != null) {
                return;
            }
            java.sql.Connection con = null;
            Statement statement = null;
            ResultSet rs = null;
            try {
                con = database.createConnection();
                statement = con.createStatement();
                rs = statement.executeQuery(query);
                ResultSetMetaData meta = rs.getMetaData();
                String[] names = new String[meta.getColumnCount()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = meta.getColumnLabel(i + 1);
                }
                List<Object[]> list = new ArrayList<Object[]>();
                while (rs.next()) {
                    Object[] row = new Object[names.length];
                    for (int i = 0; i < names.length; i++) {
                        Object value = rs.getObject(i + 1);
                        row[i] = value == null ? Primitive.NULL : value;
                    }
                    list.add(row);
                }
                columnNames = names;
                rows = list;
            } catch (Exception e) {
                throw new TableDataException(e.getMessage() + "\nQuery: " + query, e);
            } finally {
                DBUtils.closeResultSet(rs);
                DBUtils.closeStatement(statement);
                DBUtils.closeConnection(con);
            }
        }

        public int getColumnCount() throws TableDataException {
            load();
            return columnNames.length;
        }

        public String getColumnName(int col) throws TableDataException {
            load();
            return columnNames[col];
        }

        public int getRowCount() throws TableDataException {
            load();
            return rows.size();
        }

        public Object getValueAt(int row, int col) throws TableDataException {
            load();
            return rows.get(row)[col];
        }

        public void release() throws Exception {
            rows = null;
            columnNames = null;
        }
    }
}
