/*
 * Collects static helpers for the cube engine: reading text files, unmapping memory-mapped
 * buffers, mapping SQL types to the engine's class and field types, reading table structure from
 * database metadata or server data sets, sorting reports, counting translated names and checking
 * the licence state. The structure readers build BITable and BIColumn objects, whose translation
 * JSON has the same shape that addTranslationCount reads back. The two counters are shared by all
 * callers: resetTranslationCount zeroes them, the add methods raise them as entries are taken, and
 * the getters report the totals.
 */
package com.fr.bi.cube.engine.utils;

import com.fr.base.FRContext;
import com.fr.base.TableData;
import com.fr.bi.VT4FBI;
import com.fr.bi.aconfig.BITableFieldRelation;
import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.data.BITableField;
import com.fr.bi.data.db.BIColumn;
import com.fr.bi.data.db.BITable;
import com.fr.bi.fs.BIReportNode;
import com.fr.data.core.db.DBUtils;
import com.fr.data.core.db.dialect.DialectFactory;
import com.fr.data.core.db.dialect.OracleDialect;
import com.fr.data.core.db.dml.Table;
import com.fr.data.impl.Connection;
import com.fr.data.impl.DBTableData;
import com.fr.file.DatasourceManager;
import com.fr.general.data.DataModel;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.script.Calculator;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 基本工具
 */
public class BIBaseUtils {

    /**
     * More groups than this are indexed as row lists, fewer as bitmaps built bit by bit.
     */
    private static final int DEFAULT_GROUP_SIZE = 32;

    /**
     * Atomic so that concurrent callers can raise the counts without losing increments; the table
     * counter also counts imported relations.
     */
    private static final AtomicInteger tableNameTranslatedCount = new AtomicInteger();
    private static final AtomicInteger fieldNameTranslatedCount = new AtomicInteger();

    /**
     * UTF-8 lines of the file; empty when the file is missing or unreadable.
     */
    public static List<String> readFileByLines(File file) {
        // Returns a fresh list in every case; on a read error the lines read so far are kept and
        // the error is logged.
        List<String> lines = new ArrayList<String>();
        if (file == null || !file.isFile()) {
            return lines;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            FRContext.getLogger().error(e.getMessage(), e);
        } finally {
            if (reader != null) {
                try {
                    // A failure while closing is ignored, since the lines are already collected.
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return lines;
    }

    /**
     * Unmaps the buffer at once; null is ignored. The buffer must not be used afterwards.
     */
    public static void un_map(MappedByteBuffer buffer) {
        if (buffer == null) {
            return;
        }
        try {
            // The first route is Unsafe.invokeCleaner, reached by reflection because
            // sun.misc.Unsafe keeps its instance in the private field theUnsafe.
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field field = unsafeClass.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Object unsafe = field.get(null);
            Method invokeCleaner = unsafeClass.getMethod("invokeCleaner", java.nio.ByteBuffer.class);
            invokeCleaner.invoke(unsafe, buffer);
        } catch (NoSuchMethodException e) {
            // Java 8 has no invokeCleaner; its buffers hold the cleaner themselves.
            try {
                // The fallback asks the buffer for its cleaner and calls clean on it; a null
                // cleaner means there is nothing to free.
                Method cleanerMethod = buffer.getClass().getMethod("cleaner");
                cleanerMethod.setAccessible(true);
                Object cleaner = cleanerMethod.invoke(buffer);
                if (cleaner != null) {
                    cleaner.getClass().getMethod("clean").invoke(cleaner);
                }
            } catch (Exception ex) {
                FRContext.getLogger().error(ex.getMessage(), ex);
            }
        } catch (Exception e) {
            // Any other failure is logged, and the buffer stays mapped until it is garbage
            // collected.
            FRContext.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * True when the groups are to be indexed as row lists (Large or ID indexes), false for bitmaps.
     */
    public static boolean judgeSize(int groupCount, long avgRowsPerGroup) {
        // Compares strictly against DEFAULT_GROUP_SIZE: 33 groups give true, 32 give false.
        return groupCount > DEFAULT_GROUP_SIZE;
    }

    /**
     * Class type (BIBaseConstant.CLASS) of a java.sql.Types code.
     */
    public static int checkColumnClassTypeFromSQL(int sqlType) {
        // Types.BIGINT maps to LONG, and NUMERIC and DECIMAL map to DECIMAL. Any code not listed,
        // such as VARCHAR, BOOLEAN or BLOB, falls to STRING.
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return BIBaseConstant.CLASS.INTEGER;
            case Types.BIGINT:
                return BIBaseConstant.CLASS.LONG;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return BIBaseConstant.CLASS.DOUBLE;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return BIBaseConstant.CLASS.DECIMAL;
            case Types.DATE:
                return BIBaseConstant.CLASS.DATE;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return BIBaseConstant.CLASS.TIMESTAMP;
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return BIBaseConstant.CLASS.TIME;
            default:
                return BIBaseConstant.CLASS.STRING;
        }
    }

    /**
     * Field type of a class type: 0 number, 1 string, 3 date.
     */
    public static int checkColumnTypeFromClass(int classType) {
        // The case labels need the CLASS values to be compile-time constants. Every numeric class
        // gives 0 and every date or time class gives 3. STRING and any unknown value give 1, so a
        // Types.BIGINT column ends as 0 by way of LONG.
        switch (classType) {
            case BIBaseConstant.CLASS.INTEGER:
            case BIBaseConstant.CLASS.LONG:
            case BIBaseConstant.CLASS.DOUBLE:
            case BIBaseConstant.CLASS.DECIMAL:
                return 0;
            case BIBaseConstant.CLASS.DATE:
            case BIBaseConstant.CLASS.TIMESTAMP:
            case BIBaseConstant.CLASS.TIME:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * java.sql.Types code guessed from a value.
     */
    public static int resloveValue(Object value) {
        // Order matters: java.sql.Date and java.sql.Time extend java.util.Date, so they are tested
        // before the general Date, which then catches java.sql.Timestamp as TIMESTAMP. BigInteger
        // is tested before Number so it maps to BIGINT, while BigDecimal and other Numbers reach
        // DECIMAL. Null and any other object give VARCHAR.
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return Types.INTEGER;
        } else if (value instanceof Long || value instanceof BigInteger) {
            return Types.BIGINT;
        } else if (value instanceof Double || value instanceof Float) {
            return Types.DOUBLE;
        } else if (value instanceof Number) {
            return Types.DECIMAL;
        } else if (value instanceof java.sql.Date) {
            return Types.DATE;
        } else if (value instanceof java.sql.Time) {
            return Types.TIME;
        } else if (value instanceof Date) {
            return Types.TIMESTAMP;
        }
        return Types.VARCHAR;
    }

    /**
     * Ignores case; two nulls are equal.
     */
    public static boolean stringEqualsIgnoreCase(String s1, String s2) {
        // Example: (null, null) is true, (null, "a") is false and ("Ab", "aB") is true.
        return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
    }

    /**
     * Structure of a table of a configured connection; null when it cannot be read.
     */
    public static BITable getDBTable(String dbName, String schema, String tableName, String dbLink) {
        // A connection name with no configured connection gives null without touching the
        // database.
        Connection connection = DatasourceManager.getInstance().getConnection(dbName);
        if (connection == null) {
            return null;
        }
        java.sql.Connection conn = null;
        try {
            // The JDBC connection opened here is closed in finally, including when reading fails
            // and null is returned.
            conn = connection.createConnection();
            return getDBTable(conn, schema, tableName, null, dbLink);
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
            return null;
        } finally {
            DBUtils.closeConnection(conn);
        }
    }

    /**
     * Unlike the name-based overload, errors reach the caller, and the connection stays open for
     * the caller to close.
     */
    public static BITable getDBTable(java.sql.Connection conn, String schema, String tableName, String alias) throws Exception {
        return getDBTable(conn, schema, tableName, alias, null);
    }

    /**
     * Columns in the order "SELECT *" gives them, as the cube reads the table. Remarks of the
     * database serve as translated names: the table's when no alias is given, and each column's.
     */
    private static BITable getDBTable(java.sql.Connection conn, String schema, String tableName, String alias, String dbLink) throws Exception {
        // Reads metadata in three passes: table remarks, column remarks and primary-key columns,
        // closing each result set before the next is opened.
        DatabaseMetaData md = conn.getMetaData();
        Map<String, String> remarks = new HashMap<String, String>();
        Set<String> keys = new HashSet<String>();
        ResultSet rs = null;
        try {
            rs = md.getTables(null, schema, tableName, null);
            // Only the first matching table row is read, and only when the caller gave no alias; a
            // blank remark leaves the alias null.
            if (alias == null && rs.next() && StringUtils.isNotBlank(rs.getString("REMARKS"))) {
                alias = rs.getString("REMARKS");
            }
            DBUtils.closeResultSet(rs);
            rs = md.getColumns(null, schema, tableName, null);
            while (rs.next()) {
                remarks.put(rs.getString("COLUMN_NAME"), rs.getString("REMARKS"));
            }
            DBUtils.closeResultSet(rs);
            rs = md.getPrimaryKeys(null, schema, tableName);
            while (rs.next()) {
                keys.add(rs.getString("COLUMN_NAME"));
            }
        } catch (Exception e) {
            // Remarks and keys are extras; a driver without them still gives the columns.
        } finally {
            DBUtils.closeResultSet(rs);
        }
        BITable table = new BITable(schema, tableName, alias);
        // The always-false WHERE 1 = 0 returns no rows but still gives the result-set metadata, so
        // only the column layout is fetched. The dialect renders the table name, and the dbLink
        // suffix from OracleDialect is appended.
        String sql = "SELECT * FROM " + DialectFactory.generateDialect(conn).table2SQL(new Table(schema, tableName))
                + OracleDialect.getDBLinkValue(dbLink) + " WHERE 1 = 0";
        Statement statement = null;
        try {
            statement = conn.createStatement();
            rs = statement.executeQuery(sql);
            ResultSetMetaData rsmd = rs.getMetaData();
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                String name = rsmd.getColumnName(i);
                // Column remarks are matched by the exact name the query reports; a missing or
                // blank remark becomes null text. Primary-key membership is matched the same way.
                String text = StringUtils.isNotBlank(remarks.get(name)) ? remarks.get(name) : null;
                table.addColumn(new BIColumn(name, text, rsmd.getColumnType(i), keys.contains(name), rsmd.getColumnDisplaySize(i)));
            }
        } finally {
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(statement);
        }
        return table;
    }

    /**
     * The foreign keys of the table that join it to others, as relations between fields of the
     * connection's tables; each key is given by its foreign table only, so once over the
     * connection's tables. None when the driver cannot tell.
     */
    public static BITableFieldRelation[] getAllRelationOfConnection(java.sql.Connection conn, String dbName, String schema, String tableName, String dbLink) {
        // Uses getImportedKeys, so each row is a foreign key of this table pointing at a primary
        // key. The primary side becomes the first field of the relation and the foreign side the
        // second.
        List<BITableFieldRelation> relations = new ArrayList<BITableFieldRelation>();
        ResultSet rs = null;
        try {
            DatabaseMetaData md = conn.getMetaData();
            rs = md.getImportedKeys(null, schema, tableName);
            while (rs.next()) {
                String primaryTable = rs.getString("PKTABLE_NAME");
                String foreignTable = rs.getString("FKTABLE_NAME");
                relations.add(new BITableFieldRelation(
                        new BITableField(dbName, schema, primaryTable, primaryTable, dbLink, rs.getString("PKCOLUMN_NAME")),
                        new BITableField(dbName, schema, foreignTable, foreignTable, dbLink, rs.getString("FKCOLUMN_NAME"))));
            }
        } catch (Exception e) {
            // On a metadata error the relations collected before it are still returned.
            FRContext.getLogger().error(e.getMessage(), e);
        } finally {
            DBUtils.closeResultSet(rs);
        }
        return relations.toArray(new BITableFieldRelation[relations.size()]);
    }

    /**
     * Structure of a server data set; null when there is none.
     */
    public static BITable getServerBITable(String tableName) {
        // Looks the data set up by name in DatasourceManager; a null lookup result reaches the
        // null branch of the overload.
        return getServerBITable(DatasourceManager.getInstance().getTableData(tableName), tableName);
    }

    public static BITable getServerBITable(TableData tableData, String tableName) {
        // Database data sets are read through their query's metadata; other data sets are read
        // through a data model.
        BITable table = new BITable(null, tableName, null);
        if (tableData instanceof DBTableData) {
            return getServerBITable((DBTableData) tableData, table);
        } else if (tableData == null) {
            return null;
        }
        DataModel dataModel = null;
        try {
            dataModel = tableData.createDataModel(Calculator.createCalculator());
            int rows = dataModel.getRowCount();
            // An empty data set gives every column VARCHAR. Every column gets the fixed size 255
            // and no display text.
            for (int i = 0; i < dataModel.getColumnCount(); i++) {
                // The type is guessed from the first row.
                table.addColumn(new BIColumn(dataModel.getColumnName(i), null, rows == 0 ? Types.VARCHAR : resloveValue(dataModel.getValueAt(0, i)), 255));
            }
            return table;
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
            return null;
        } finally {
            if (dataModel != null) {
                try {
                    // The data model is released even when reading fails, and a failure to release
                    // is only logged.
                    dataModel.release();
                } catch (Exception e) {
                    FRContext.getLogger().error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Columns of the data set's query, read from the result's metadata.
     */
    public static BITable getServerBITable(DBTableData tableData, BITable table) {
        java.sql.Connection conn = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            conn = tableData.getDatabase().createConnection();
            statement = conn.createStatement();
            // At most one row is fetched, since only the metadata is needed. Column labels rather
            // than names are read, so query aliases become the column names.
            statement.setMaxRows(1);
            rs = statement.executeQuery(tableData.getQuery());
            ResultSetMetaData rsmd = rs.getMetaData();
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                table.addColumn(new BIColumn(rsmd.getColumnLabel(i), null, rsmd.getColumnType(i), rsmd.getColumnDisplaySize(i)));
            }
            return table;
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
            return null;
        } finally {
            // Result set, statement and connection are closed in that order, on success and on
            // error.
            DBUtils.closeResultSet(rs);
            DBUtils.closeStatement(statement);
            DBUtils.closeConnection(conn);
        }
    }

    /**
     * Latest modified first; reports never modified last.
     */
    public static void sortByModifyTime(List<BIReportNode> list) {
        // Example: reports modified on Monday, on Wednesday and never sort as Wednesday, Monday,
        // never. Two missing dates compare equal, so they keep their order, since Collections.sort
        // is stable.
        Collections.sort(list, new Comparator<BIReportNode>() {
            @Override
            public int compare(BIReportNode o1, BIReportNode o2) {
                Date d1 = o1.getLastModifyTime();
                Date d2 = o2.getLastModifyTime();
                if (d1 == null || d2 == null) {
                    return d1 == d2 ? 0 : (d1 == null ? 1 : -1);
                }
                return d2.compareTo(d1);
            }
        });
    }

    /**
     * Zeroes both counters; counts kept since the last reset are lost.
     */
    public static void resetTranslationCount() {
        tableNameTranslatedCount.set(0);
        fieldNameTranslatedCount.set(0);
    }

    public static int getTableNameTranslatedCount() {
        return tableNameTranslatedCount.get();
    }

    public static int getFieldNameTranslatedCount() {
        return fieldNameTranslatedCount.get();
    }

    /**
     * Counts the translated names of a translation entry as it is taken, whichever its source.
     */
    public static void addTranslationCount(JSONObject jo) throws JSONException {
        // Reads the keys that BITable and BIColumn write in their translation JSON; a blank text
        // is not counted. Example: a non-blank table text plus two non-blank field texts out of
        // three raise the counters by 1 and 2.
        if (jo.has("table_name_text") && StringUtils.isNotBlank(jo.getString("table_name_text"))) {
            tableNameTranslatedCount.incrementAndGet();
        }
        // A missing field list counts as empty, so an entry without any texts raises nothing.
        JSONArray fields = jo.has("translated_fields") ? jo.getJSONArray("translated_fields") : new JSONArray();
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getJSONObject(i).has("field_name_text") && StringUtils.isNotBlank(fields.getJSONObject(i).getString("field_name_text"))) {
                fieldNameTranslatedCount.incrementAndGet();
            }
        }
    }

    /**
     * Imported relations are counted with the translated table names; the import reports that
     * count.
     */
    public static void addTableRelationCount() {
        tableNameTranslatedCount.incrementAndGet();
    }

    /**
     * Whether a licence is given but rejected (unreadable or expired), which the pages answer with
     * {"invalid":true}. Without any licence the module runs with the functions VT4FBI allows.
     */
    public static boolean isInvalid() {
        // No licence bytes at all means not invalid. When bytes are present, the answer comes from
        // the hasLic flag of VT4FBI, and any failure reading it, such as a missing key, is treated
        // as invalid.
        byte[] bytes = StableUtils.getBytes();
        if (bytes == null || bytes.length == 0) {
            return false;
        }
        try {
            return !VT4FBI.toJSONObject().getBoolean("hasLic");
        } catch (Exception e) {
            return true;
        }
    }
}
