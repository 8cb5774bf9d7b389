/*
 * Returns the values a data column can take, filtered by an optional keyword and optionally
 * capped, for the get_accessable_values_of_a_field command. The field_ob JSON is parsed into a
 * BIDataColumn. fromDBSource then chooses between distinct values read through the column's data
 * source and the group keys of the cube index for that column. Both paths run the same filter, and
 * case-insensitive exact matches are written before substring matches. A static helper also reads
 * distinct values straight from the source database with SELECT DISTINCT.
 */
package com.fr.bi.web.action3;

import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.tabledatapackage.BIAbstractDataSource;
import com.fr.data.core.db.DBUtils;
import com.fr.data.core.db.dialect.Dialect;
import com.fr.data.core.db.dialect.DialectFactory;
import com.fr.data.core.db.dml.AbstractDML;
import com.fr.data.core.db.dml.Table;
import com.fr.data.impl.DBTableData;
import com.fr.file.DatasourceManager;
import com.fr.general.ComparatorUtils;
import com.fr.general.data.DataModel;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.script.Calculator;
import com.fr.stable.StringUtils;
import com.fr.web.utils.WebUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FieldValuesAction extends BaseDesignAction{

    /**
     * Cap used when numberLimit is true. The loops break only once a count exceeds it, so up to
     * 101 values can be returned.
     */
    private static final int MAX_ROWS = 100;

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws Exception {
        JSONObject jo = new JSONObject(WebUtils.getHTTPRequestParameter(req, "field_ob"));
        // Boolean.valueOf gives false for a missing or non-"true" value, so absent flags mean cube
        // values and no cap.
        boolean fromDb = Boolean.valueOf(WebUtils.getHTTPRequestParameter(req, "fromDBSource"));
        String like = WebUtils.getHTTPRequestParameter(req, "keyword");
        BIDataColumn column = new BIDataColumn();
        boolean limit =  Boolean.valueOf(WebUtils.getHTTPRequestParameter(req, "numberLimit"));

        column.parseJSON(jo);
        if (fromDb) {
            printDistinctValues(req, res, column, like, limit);
        } else {
            printCubeValues(req, res, column, like, limit);
        }
    }

    /**
     * Applies keyword filtering and capping to the data source's distinct values. The output holds
     * exact matches first, then substring matches, each group in source order.
     */
    private void printDistinctValues(HttpServletRequest req, HttpServletResponse res, BIDataColumn column, String like, boolean limit) throws Exception {
        JSONArray ja = new JSONArray();
        JSONArray jaMatched = new JSONArray();
        JSONArray jaLiked = new JSONArray();
        JSONArray allFields = BIAbstractDataSource.createBIDataSource(column).getDistinctValues(column);
        boolean like_null = StringUtils.isEmpty(like);
        // With no keyword and no cap, the full array is sent unchanged and the copy loops are
        // skipped.
        if (StringUtils.isEmpty(like) && !limit) {
            WebUtils.printAsJSON(res, allFields);
        } else {
            int len = allFields.length();
            for (int i = 0; i < len; i++) {
                // Without a keyword every value is kept in jaLiked, so only the cap can end the
                // loop early.
                if (like_null) {
                    jaLiked.put(allFields.get(i));
                    if (limit && jaLiked.length() > MAX_ROWS) {
                        break;
                    }
                } else if (ComparatorUtils.equals(allFields.get(i).toString().toUpperCase(), like.toUpperCase())) {
                    jaMatched.put(allFields.get(i));
                    if (limit && jaLiked.length() + jaMatched.length() > MAX_ROWS) {
                        break;
                    }
                } else {
                    if (allFields.get(i).toString().toUpperCase().contains(like.toUpperCase())) {
                        jaLiked.put(allFields.get(i));
                    }
                    // This cap check also runs for dropped values, but it counts only the values
                    // that were kept.
                    if (limit && jaLiked.length() + jaMatched.length() > MAX_ROWS) {
                        break;
                    }
                }
            }
            int jaMatchedlen = jaMatched.length();
            for (int i = 0; i < jaMatchedlen; i++) {
                ja.put(jaMatched.get(i));
            }
            int jaLikedlen = jaLiked.length();
            for (int i = 0; i < jaLikedlen; i++) {
                ja.put(jaLiked.get(i));
            }
            WebUtils.printAsJSON(res, ja);
        }
    }

    /**
     * Filters the same way as printDistinctValues, but iterates the keys of the group map the cube
     * index manager returns for the column key. Output order follows that map's iteration order.
     */
    private void printCubeValues(HttpServletRequest req, HttpServletResponse res, BIDataColumn column, String like, boolean limit) throws Exception {
        JSONArray ja = new JSONArray();
        JSONArray jaMatched = new JSONArray();
        JSONArray jaLiked = new JSONArray();
        ColumnKey col = column.createColumnKey();
        Iterator it = CubeIndexManager.getInstance().getGroupCollection(col, col.createKey()).entrySet().iterator();
        boolean like_null = StringUtils.isEmpty(like);
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (like_null) {
                jaLiked.put(entry.getKey());
                if (limit && jaLiked.length() > MAX_ROWS) {
                    break;
                }
            } else if (ComparatorUtils.equals(entry.getKey().toString().toUpperCase(), like.toUpperCase())) {
                jaMatched.put(entry.getKey());
                if (limit && jaLiked.length() + jaMatched.length() > MAX_ROWS) {
                    break;
                }
            } else {
                if (entry.getKey().toString().toUpperCase().contains(like.toUpperCase())) {
                    jaLiked.put(entry.getKey());
                }
                if (limit && jaLiked.length() + jaMatched.length() > MAX_ROWS) {
                    break;
                }
            }
        }
        // Exact matches are copied first so they lead the response.
        int jaMatchedlen = jaMatched.length();
        for (int i = 0; i < jaMatchedlen; i++) {
            ja.put(jaMatched.get(i));
        }
        int jaLikedlen = jaLiked.length();
        for (int i = 0; i < jaLikedlen; i++) {
            ja.put(jaLiked.get(i));
        }
        WebUtils.printAsJSON(res, ja);
    }

    @Override
    public String getCMD() {
        return "get_accessable_values_of_a_field";
    }

    /**
     * Runs SELECT DISTINCT on the column through the named datasource and collects the first
     * column of each row. Any failure is rethrown unchecked, and the JDBC connection is closed in
     * every case.
     */
    public static JSONArray getAccessableValuesOfAFieldFromSourceDB(BIDataColumn bc) {
        JSONArray ja = new JSONArray();
        Connection con = null;
        try {
            com.fr.data.impl.Connection conn = DatasourceManager.getInstance().getConnection(bc.getDbName());
            con = conn.createConnection();
            // The dialect is taken from the open connection, so the column and table are rendered
            // in that database's SQL form.
            DataModel dataModel = new DBTableData(conn, new DistinctValueSQL(new Table(bc.getSchema(), bc.getTableName()), bc.getFieldName(), DialectFactory.generateDialect(con)).toSQL()).createDataModel(Calculator.createCalculator());
            for (int i = 0; dataModel.hasRow(i); i++) {
                ja.put(dataModel.getValueAt(i, 0));
            }
            dataModel.release();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            DBUtils.closeConnection(con);
        }
        return ja;
    }

    /**
     * Minimal DML that only renders a SELECT DISTINCT of one column. Its prepared statement uses
     * the same text with no parameters.
     */
    private static class DistinctValueSQL extends AbstractDML {
        private String columnName;

        public DistinctValueSQL(Table table, String columnName, Dialect dialect) {
            super(table, dialect);
            this.columnName = columnName;
        }

        @Override
        protected PreparedStatement createPreparedStatementByValidatedParameters(Connection con) throws SQLException {
            return con.prepareStatement(toSQL());
        }

        @Override
        public String toSQL() {

            // Falls back to the default dialect when none was given and keeps it on the instance.
            if (dialect == null) {
                dialect = DialectFactory.getDefaultDialect();
            }

            String columns = "distinct " + dialect.column2SQL(columnName);

            return "SELECT " + columns + " FROM " + getTable().toStatementSQLString(dialect);
        }
    }
}
