/*
 * Reads a database table over JDBC and streams every row into one NIOWriter per column, returning
 * the number of rows read. writeSimpleIndex gets a connection from DatasourceManager by the
 * table's database name. It builds a SELECT * query through the connection's dialect and passes
 * the ResultSet to writeIndex, which converts and adds each value, then saves the writers.
 * Afterwards writeSimpleIndex always clears the writers and closes the JDBC resources, even when
 * reading fails. Schema lookup and distinct values are delegated to BIBaseUtils and
 * FieldValuesAction.
 */
package com.fr.bi.data.tabledatapackage;

import com.fr.bi.VT4FBI;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.newio.NIOWriter;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.db.BITable;
import com.fr.bi.log.BILogManager;
import com.fr.bi.web.action3.FieldValuesAction;
import com.fr.data.core.db.DBUtils;
import com.fr.data.core.db.dialect.Dialect;
import com.fr.data.core.db.dialect.DialectFactory;
import com.fr.data.core.db.dialect.OracleDialect;
import com.fr.data.core.db.dml.Table;
import com.fr.data.impl.Connection;
import com.fr.file.DatasourceManager;
import com.fr.general.DateUtils;
import com.fr.json.JSONArray;
import com.fr.stable.StringUtils;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

public class DBDataSource extends BIAbstractDataSource {

    protected DBDataSource(String dataSourceID, String schema, String tableName, String dbName, String dbLink) {
        super(dataSourceID, schema, tableName, dbName, dbLink);
    }

    @Override
    public BITable getBaseBITable() {
        return BIBaseUtils.getDBTable(table.getDbName(), table.getSchema(), table.getTableName(), table.getDBLink());
    }

    @Override
    public JSONArray getDistinctValues(BIDataColumn col) {
        return FieldValuesAction.getAccessableValuesOfAFieldFromSourceDB(col);
    }

    @Override
    protected boolean isCluster() {
        return false;
    }
    /**
     * Looks the connection up by database name on every call, so writeSimpleIndex and writeIndex
     * use the same Connection only because it is passed between them.
     */
    public Connection getConnection(){
        return DatasourceManager.getInstance().getConnection(table.getDbName());
    }

    /**
     * Any failure, including the row limit in writeIndex, reaches the caller as a RuntimeException
     * wrapping the original cause.
     */
    @Override
    public long writeSimpleIndex(NIOWriter[] writers, long indexBeginTime, BIDataColumn[] columns, int group) {
        Connection connection = getConnection();
        java.sql.Connection conn = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            conn = connection.createConnection();
            Dialect dialect = DialectFactory.generateDialect(conn);
            String schemaName = table.getSchema();
            Table tb = new Table(schemaName, table.getTableName());
            // The table name is quoted by the dialect, and a database-link suffix from
            // OracleDialect is appended to it.
            String sql = "SELECT * FROM " + dialect.table2SQL(tb) + OracleDialect.getDBLinkValue(table.getDBLink());
            sql = dealWithSqlCharSet(sql, connection);
            long time = System.currentTimeMillis();
            System.out.println("开始执行sql查询:" + sql);
            // A forward-only, read-only cursor lets the driver stream rows instead of loading the
            // whole table. Drivers that reject setFetchSize are tolerated, and the query then runs
            // with the driver's default fetch size.
            statement = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            try {
                statement.setFetchSize(dialect.getFetchSize());
            } catch (Exception e) {

            }
            // sqlTime, a field of the superclass, is stamped just before the query runs.
            sqlTime = System.currentTimeMillis();
            rs = statement.executeQuery(sql);
            System.out.println("表: " + table.toString() + "sql查询完毕，耗时:" + DateUtils.timeCostFrom(time));
            int rowCount = writeIndex(rs, writers, indexBeginTime, columns, group, connection);
            return rowCount;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            // Writers were already saved inside writeIndex, so clearing them here is safe on
            // success. Each slot up to group is nulled, and the caller's array is empty
            // afterwards.
            for (int i = 0; i < group; i++) {
                if (writers[i] != null) {
                    writers[i].clear();
                    writers[i] = null;
                }
            }
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(statement);
            DBUtils.closeConnection(conn);
        }
    }

    /**
     * Values are read by position: columns[i] maps to result-set column i+1, so the order of
     * columns must match the SELECT * column order. Only the first group columns are written.
     */
    private int writeIndex(ResultSet rs,
                           NIOWriter[] writers,
                           long indexBeginTime,
                           BIDataColumn[] columns,
                           int group,
                           Connection connection
    ) throws Exception {
        String originalCharsetName = connection.getOriginalCharsetName();
        String newCharsetName = connection.getNewCharsetName();
        // Strings are re-encoded only when both charset names on the connection are non-blank.
        boolean changeEncode = StringUtils.isNotBlank(originalCharsetName) && StringUtils.isNotBlank(newCharsetName);
        long startTime = System.currentTimeMillis();
        int rowCount = 0;
                /*读取数据*/
        while (rs.next()) {
            for (int i = 0; i < group; i++) {
                /*写入数据*/
                Object val = null;
                int type = columns[i].getType();
                // Columns of type 3 are read as Timestamp, and a driver error on that cell stores
                // null instead of aborting the load.
                if (type == 3) {
                    Timestamp c = null;
                    try {
                        c = rs.getTimestamp(i + 1);
                    } catch (Exception e) {

                    }
                    val = c;
                } else if (type == 0) {
                    // getDouble returns 0 for SQL NULL, so a zero is rechecked with getString: a
                    // null string gives null, otherwise 0.0. If that recheck throws, a real zero
                    // is assumed.
                    double v = rs.getDouble(i + 1);
                    if (v == 0) {
                        try {
                            Object tmp = rs.getString(i + 1);
                            val = (tmp == null ? null : new Double(0));
                        } catch (Exception e) {
                            val = new Double(0);
                        }
                    } else {
                        val = new Double(v);
                    }
                } else {
                    String tmp = rs.getString(i + 1);
                    if (changeEncode) {
                        val = CubeEngineUtils.convertEncoding(tmp, originalCharsetName, newCharsetName);
                    } else {
                        val = tmp;
                    }
                }
                writers[i].add(rowCount, val);
            }
            rowCount++;
            // Without big-data support, the load stops with an exception once 100000 rows have
            // been added.
            if (!VT4FBI.supportBigData()) {
                if (rowCount >= 100000) {
                    throw new Exception("您购买的权限不支持10w条以上大数据");
                }
            }
            // Progress is logged every 65536 rows, for example at 65536 and 131072, because the
            // low 16 bits are zero there.
            if ((rowCount & 0xffff) == 0) {
                CubeEngineUtils.printTimeCost("表: " + table.toString() + "从数据库读取完成进度", rowCount, startTime);
                BILogManager.getInstance().info_table_reading(table, System.currentTimeMillis() - indexBeginTime, rowCount);
            }
        }
        for (int i = 0; i < group; i++) {
            if (writers[i] != null) {
                writers[i].save();
            }
        }
        return rowCount;
    }
}
