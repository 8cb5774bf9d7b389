/*
 * Reads table structure and distinct column values for BI, either through a cluster master
 * connection or from the local datasource manager. Database-backed table data (DBTableData) is
 * handed to BIBaseUtils or queried with generated SQL. Other table data is materialized as a
 * DataModel and scanned in memory. Each path opens a JDBC connection or a DataModel and releases
 * it in a finally block. Exceptions are logged rather than thrown, so callers see null, or for the
 * SQL distinct query an array holding whatever rows were read before the failure.
 */
package com.fr.bi.util;

import com.fr.base.FRContext;
import com.fr.base.TableData;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.db.BIColumn;
import com.fr.bi.data.db.BITable;
import com.fr.data.core.db.DBUtils;
import com.fr.data.core.db.dialect.DialectFactory;
import com.fr.data.impl.Connection;
import com.fr.data.impl.DBTableData;
import com.fr.file.DatasourceManager;
import com.fr.general.ComparatorUtils;
import com.fr.general.data.DataModel;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.script.Calculator;
import com.fr.stable.StringUtils;

import java.sql.Types;
import java.util.HashSet;

public class BIDataUtils {

    /**
     * 获取提交集群的DBtable的tablestruct信息, 不需要真实连接的库，确定集群连接即可,本地解析
     *
     * @param database   集群连接
     * @param schemaName
     * @param tableName  表名字
     * @param tableAlias 表别名
     * @return
     */
    public static BITable getClusterDBTable(String database, String schemaName, String tableName, String tableAlias) {
        // The connection settings come from the cluster master for the given database name. The
        // JDBC connection is opened only to read metadata and is closed in finally even when
        // reading fails, in which case null is returned.
        Connection con = BIClusterUtils.getMasterConnection(database);
        BITable table = null;
        java.sql.Connection connection = null;
        try {
            connection = con.createConnection();
            table = BIBaseUtils.getDBTable(connection, schemaName, tableName, tableAlias);
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
        } finally {
            DBUtils.closeConnection(connection);
        }
        return table;
    }

    /**
     * 集群环境远程获取table的全局信息
     *
     * @param tableName
     * @return
     */
    public static BITable getClusterServerBITable(String tableName) {
        if (StringUtils.isNotBlank(tableName)) {
            // Starts as a shell holding only the name. The database branch passes it to
            // getServerBITable; the other branch fills its columns below.
            BITable table = new BITable(null, tableName, null);
            TableData tableData = BIClusterUtils.getMasterTableData(tableName);
            if (tableData instanceof DBTableData) {
                return BIBaseUtils.getServerBITable((DBTableData) tableData, table);
            } else if (tableData != null) {
                DataModel dataModel = null;
                try {
                    dataModel = tableData.createDataModel(Calculator.createCalculator());
                    int columnCount = dataModel.getColumnCount();
                    JSONObject jo = new JSONObject();
                    jo.put("tableName", tableName);
                    int rows = dataModel.getRowCount();
                    for (int i = 0; i < columnCount; i++) {
                        // Each column's SQL type is inferred from its value in the first row via
                        // resloveValue. With zero rows there is nothing to inspect, so every
                        // column becomes VARCHAR; for example, three columns and no rows give
                        // three VARCHAR columns. The length is always 255.
                        table.addColumn(new BIColumn(dataModel.getColumnName(i), null, rows == 0 ? Types.VARCHAR : BIBaseUtils.resloveValue(dataModel.getValueAt(0, i)), 255));
                    }
                    return table;
                } catch (Exception e) {
                    FRContext.getLogger().error(e.getMessage(), e);
                } finally {
                    if (dataModel != null) {
                        try {
                            dataModel.release();
                        } catch (Exception e) {
                            FRContext.getLogger().error(e.getMessage(), e);
                        }
                    }
                }
            }
        }
        // Reached for a blank name, for table data the master does not return, or after an
        // exception in the non-database branch.
        return null;
    }

    /**
     * 远程获取列的全部有效数据（去重）
     *
     * @param tableName
     * @param column
     * @return
     */
    public static JSONArray getServerDistinctValues(String tableName, BIDataColumn column) {
        if (StringUtils.isNotBlank(tableName)) {
            TableData originTableData = DatasourceManager.getInstance().getTableData(tableName);
            if (originTableData instanceof DBTableData) {
                String query = ((DBTableData) originTableData).getQuery();
                Connection connection = ((DBTableData) originTableData).getDatabase();
                java.sql.Connection conn = null;
                DataModel dataModel = null;
                JSONArray result = new JSONArray();
                try {
                    conn = connection.createConnection();
                    // A connection is opened only so the dialect can quote the field name. It is
                    // closed and nulled at once, so the finally block does not close it a second
                    // time while the data model opens its own connection.
                    String column2SQL = DialectFactory.generateDialect(conn).column2SQL(column.getFieldName());
                    DBUtils.closeConnection(conn);
                    conn = null;
                    // The original query becomes a derived table aliased t. For example, query
                    // "select * from a" and field x give SELECT distinct followed by x as quoted
                    // by the dialect, then FROM (select * from a) t.
                    String selectSql = "SELECT distinct " + column2SQL + " FROM " + "(" + query + ") " + "t";
                    TableData targetData = new DBTableData(connection, selectSql);
                    dataModel = targetData.createDataModel(Calculator.createCalculator());
                    int rowIndex = 0;
                    // Rows are read until hasRow reports no further row, rather than from a count
                    // fetched in advance; only the first column of the distinct query is used.
                    while (dataModel.hasRow(rowIndex)) {
                        result.put(dataModel.getValueAt(rowIndex, 0));
                        rowIndex++;
                    }
                } catch (Exception e) {
                    FRContext.getLogger().error(e.getMessage(), e);
                } finally {
                    if (dataModel != null) {
                        try {
                            dataModel.release();
                        } catch (Exception e) {
                            FRContext.getLogger().error(e.getMessage(), e);
                        }
                    }
                    DBUtils.closeConnection(conn);
                }
                // Returned even after an exception, so it may be empty or partial instead of null.
                return result;
            } else if (originTableData != null) {
                // Table data that is not database-backed falls back to an in-memory scan of the
                // whole data set.
                return getDistinctValuesOnlyByTableData(originTableData, column);
            }
        }
        return null;
    }

    /**
     * 从数据集本身读取列的去重值，列不存在时返回空数组，出错时返回null
     *
     * @param originTableData
     * @param column
     * @return
     */
    private static JSONArray getDistinctValuesOnlyByTableData(TableData originTableData, BIDataColumn column) {
        DataModel dataModel = null;
        try {
            JSONArray values = new JSONArray();
            dataModel = originTableData.createDataModel(Calculator.createCalculator());
            int columnIndex = -1;
            for (int index = 0; index < dataModel.getColumnCount(); index++) {
                // The first column whose name equals the field name wins.
                if (ComparatorUtils.equals(dataModel.getColumnName(index), column.getFieldName())) {
                    columnIndex = index;
                    break;
                }
            }
            if (columnIndex == -1) {
                return values;
            }
            // The set drops duplicate values, and the resulting array follows the set's iteration
            // order, not row order.
            HashSet valueSet = new HashSet();
            for (int index = 0; index < dataModel.getRowCount(); index++) {
                valueSet.add(dataModel.getValueAt(index, columnIndex));
            }
            values = new JSONArray(valueSet);
            return values;
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
        } finally {
            if (dataModel != null) {
                try {
                    dataModel.release();
                } catch (Exception e) {
                    FRContext.getLogger().error(e.getMessage(), e);
                }
            }
        }
        return null;
    }
}
