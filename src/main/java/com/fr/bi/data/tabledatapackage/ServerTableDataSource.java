/*
 * Builds cube column files for a server data set found by table name in the global data source
 * manager. writeSimpleIndex sends database-backed data to writeDBSimpleIndex, which runs the query
 * through a forward-only JDBC cursor and hands the rows to writeIndex. Any other data is read
 * through a DataModel in writeNormalTableData, and the writers are saved afterwards. Each cell is
 * converted by its column's type code, progress is logged every 65536 rows, and without big-data
 * support reading stops at the 100000-row limit. Both paths clear the passed writers and null
 * their slots when they finish.
 */
package com.fr.bi.data.tabledatapackage;

import com.fr.base.TableData;
import com.fr.bi.VT4FBI;
import com.fr.bi.cube.engine.newio.NIOWriter;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.db.BITable;
import com.fr.bi.log.BILogManager;
import com.fr.bi.util.BIDataUtils;
import com.fr.data.core.db.DBUtils;
import com.fr.data.core.db.dialect.Dialect;
import com.fr.data.core.db.dialect.DialectFactory;
import com.fr.data.impl.Connection;
import com.fr.data.impl.DBTableData;
import com.fr.file.DatasourceManager;
import com.fr.general.DateUtils;
import com.fr.general.data.DataModel;
import com.fr.json.JSONArray;
import com.fr.script.Calculator;
import com.fr.stable.Primitive;
import com.fr.stable.StringUtils;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

public class ServerTableDataSource extends BINoneSchemaAndLinkDataSource {
    /**
     * Passed to the superclass as this source's type name.
     */
    public final static String XML_TAG = "服务器数据集";

    protected ServerTableDataSource(String md5Name, String packageName) {
        super(XML_TAG, md5Name, packageName);
    }

    @Override
    public BITable getBaseBITable() {
        return BIBaseUtils.getServerBITable(table.getTableName());
    }


    @Override
    public JSONArray getDistinctValues(BIDataColumn column) {
        return BIDataUtils.getServerDistinctValues(this.table.getTableName(), column);
    }

    public TableData getServerTableData() {
        // Returns whatever the manager holds under the table name; the type of the result decides
        // which write path is taken.
        return DatasourceManager.getInstance().getTableData(table.getTableName());
    }

    /**
     * 这里的tableData是内存表或者数据库查询结果集，通过这个方法要生成byte文件
     */
    @Override
    public long writeSimpleIndex(NIOWriter[] writers, long startTime, BIDataColumn[] columns, int columnCount) {
        long allStart = System.currentTimeMillis();
        TableData tableData = getServerTableData();
        // Database-backed data runs its own query with the data's connection and SQL text instead
        // of building a DataModel.
        if (tableData instanceof DBTableData) {
            return writeDBSimpleIndex(writers, startTime, ((DBTableData) tableData).getDatabase(), ((DBTableData) tableData).getQuery(), columns, columnCount);
        }
        DataModel data = null;
        long rowCount = 0l;
        try {
            sqlTime = System.currentTimeMillis();
            Calculator cal = Calculator.createCalculator();
            data = tableData.createDataModel(cal);
            rowCount = writeNormalTableData(data, writers, allStart, startTime, columns, columnCount);
            // Here writeNormalTableData only adds values, so the non-null writers are saved once
            // all rows are in.
            for (int col = 0; col < columnCount; col++) {
                if (writers[col] != null) {
                    writers[col].save();
                }
            }

        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            // Each non-null writer slot is cleared and set to null whether reading succeeded or
            // failed, so the caller cannot reuse the array.
            for (int i = 0; i < columnCount; i++) {
                if (writers[i] != null) {
                    writers[i].clear();
                    writers[i] = null;
                }
            }
            try {
                // Release failures are only printed, so they never hide the result or the wrapped
                // exception.
                data.release();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return rowCount;
    }

    private long writeNormalTableData(DataModel data, NIOWriter[] writers, long allStart, long startTime, BIDataColumn[] columns, int columnCount) throws Exception {
        int rowCount = data.getRowCount();

        int colCount = columnCount;
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                //如果这个字段不可用，跳过并且不输出值
                if (!columns[j].isUsable()) {
                    continue;
                }
                int colType = columns[j].getType();
                Object val = data.getValueAt(i, j);
                // The model's null marker becomes a real null before type handling.
                val = val == Primitive.NULL ? null : val;
                // Type 3 cells must be Date and type 0 cells Number, or the cast throws and aborts
                // the read; other types are stored as strings.
                if (colType == 3) {
                    val = val == null ? null : (Date) val;
                } else if (colType == 0) {
                    val = val == null ? null : (Number) val;
                } else {
                    val = val == null ? null : val.toString();
                }
                writers[j].add(i, val);
            }
            // Logs progress when i + 1 is a multiple of 65536, for example 65536 or 131072.
            if (((i + 1) & 0xffff) == 0) {
                CubeEngineUtils.printTimeCost("表: " + table.toString() + "从数据库读取完成进度", i + 1, allStart);
                BILogManager.getInstance().info_table_reading(table, System.currentTimeMillis() - startTime, i + 1);
            }

            // This compares the model's total row count, not the row index, so without big-data
            // support a model of 100000 or more rows throws right after its first row is written.
            if (!VT4FBI.supportBigData() && rowCount >= 100000) {
                throw new Exception("您购买的权限不支持10w条以上大数据");
            }
        }
        return rowCount;
    }

    /**
     * 直接执行数据库查询，把结果集逐行写入各列的writer
     */
    protected long writeDBSimpleIndex(NIOWriter[] writers, long startTime, Connection database, String sql, BIDataColumn[] columns, int columnCount) {
        java.sql.Connection conn = null;
        Statement statement = null;
        ResultSet resultSet = null;
        long rowCount = 0l;
        try {
            Dialect dialect = null;
            conn = database.createConnection();
            dialect = DialectFactory.generateDialect(conn);
            // The SQL text goes through the inherited charset handling for this connection before
            // execution.
            sql = this.dealWithSqlCharSet(sql, database);
            long start = System.currentTimeMillis();
            System.out.println("开始执行sql查询:" + sql);
            statement = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            try {
                // The fetch size is only a hint; a driver that rejects it still runs the query.
                statement.setFetchSize(dialect.getFetchSize());
            } catch (Exception ignore) {

            }
            // sqlTime is taken after connection setup, right before the query runs.
            this.sqlTime = System.currentTimeMillis();
            resultSet = statement.executeQuery(sql);
            String str = "表: " + table.toString() + "sql查询完毕，耗时:" + DateUtils.timeCostFrom(start);
            System.out.println(str);
            rowCount = writeIndex(resultSet, writers, startTime, columns, columnCount, database);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            for (int i = 0; i < columnCount; i++) {
                if (writers[i] != null) {
                    writers[i].clear();
                    writers[i] = null;
                }
            }
            DBUtils.closeResultSet(resultSet);
            DBUtils.closeStatement(statement);
            DBUtils.closeConnection(conn);
        }
        return rowCount;
    }

    private int writeIndex(ResultSet rs, NIOWriter[] writers, long startTime, BIDataColumn[] columns, int columnCount, Connection database) throws Exception {
        int rowCount = 0;
        String srcEncoding = database.getOriginalCharsetName();
        String targetEncoding = database.getNewCharsetName();
        // String cells are re-encoded only when both the original and the new charset names are
        // non-blank.
        boolean needCovert = StringUtils.isNotBlank(srcEncoding) && StringUtils.isNotBlank(targetEncoding);
        long start = System.currentTimeMillis();
        while (rs.next()) {
            for (int col = 0; col < columnCount; col++) {
                int type = columns[col].getType();
                Object val = null;
                if (type == 3) {
                    try {
                        // An unreadable timestamp leaves only this cell null, so the rest of the
                        // row is kept.
                        val = rs.getTimestamp(col + 1);
                    } catch (Exception e1) {
                        // 这边可能出现异常,比如sqlserver会报 无效的日期格式 不要整行丢弃数据 完全可能一个时间不合法 但是其他列都能用的
                    }
                } else if (type == 0) {
                    // A 0 from getDouble may be SQL NULL or a real zero, so getString decides:
                    // null stays null, anything else becomes 0.0, and if getString fails the cell
                    // is 0.0.
                    double num = rs.getDouble(col + 1);
                    if (num == 0) {
                        /***
                         * 当前的如果为0可能是转0了 也可能是bigdecimal转换无法获取正常的值。所以需要进一步判断
                         */
                        try {
                            String value = rs.getString(col + 1);
                            val = value == null ? null : new Double(0);
                        } catch (Exception e) {
                            val = new Double(0);
                        }
                    } else {
                        val = new Double(num);
                    }
                } else {
                    String value = rs.getString(col + 1);
                    if (needCovert) {
                        value = CubeEngineUtils.convertEncoding(value, srcEncoding, targetEncoding);
                    }
                    val = value;
                }
                // rowCount is still the 0-based index of the current row at this point.
                writers[col].add(rowCount, val);
            }
            rowCount++;
            // The increment comes first, so without big-data support this throws as soon as the
            // 100000th row has been added.
            if (!VT4FBI.supportBigData() && rowCount >= 100000) {
                throw new Exception("您购买的权限不支持10w条以上大数据");
            }
            // Progress is logged whenever rowCount reaches a multiple of 65536, timed from the
            // start of this method.
            if ((rowCount & 0xffff) == 0) {
                CubeEngineUtils.printTimeCost("表: " + table.toString() + "从数据库读取完成进度", rowCount, start);
                BILogManager.getInstance().info_table_reading(table, System.currentTimeMillis() - startTime, rowCount);
            }
        }
        // The non-null writers are saved only after the result set is exhausted; if an exception
        // occurs, the caller clears them unsaved.
        for (int col = 0; col < columnCount; col++) {
            if (writers[col] != null) {
                writers[col].save();
            }
        }
        return rowCount;
    }

    @Override
    protected boolean isCluster() {
        // Marks this source as not clustered.
        return false;
    }

}
