/*
 * Applies an incremental update to the existing column cube of one database table: it runs the
 * configured modify, delete and insert queries, copies the old cube files into the new directory,
 * and writes only the changed rows. Modified rows go back to their old positions. Inserted rows
 * first fill positions freed by deletes or listed in removedLine.fcube, then append after the old
 * row count, and freed positions left unused are saved back to that file. createIndex reads the
 * sortedRows, insertedRows, rowPositions, reusableRowPositions and removedRowSet state that
 * writeSimpleIndex fills, so writeSimpleIndex must run first. Each column's group index is rebuilt
 * by merging three sorted streams through GroupCursor: the old cube groups minus removed rows, the
 * modified rows and the inserted rows.
 */
package com.fr.bi.cube.engine.index.build;

import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.aconfig.singletable.SingleTableUpdateAction;
import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.util.write.ByteArrayWriter;
import com.fr.bi.cube.engine.util.write.DateRangeWriter;
import com.fr.bi.cube.engine.util.write.FixedStringWriter;
import com.fr.bi.cube.engine.filecache.DateRangeReader;
import com.fr.bi.cube.engine.SingleCubeManager;
import com.fr.bi.cube.engine.index.AbstractGroupValueIndex;
import com.fr.bi.cube.engine.index.BrokenTraversalAction;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.IDGroupValueIndex;
import com.fr.bi.cube.engine.index.IntList;
import com.fr.bi.cube.engine.index.LargeGroupValueIndex;
import com.fr.bi.cube.engine.index.TraversalAction;
import com.fr.bi.cube.engine.index.collection.CubeCollectionGetter;
import com.fr.bi.cube.engine.index.collection.NumberReadGroupMap;
import com.fr.bi.cube.engine.index.collection.StringReadGroupMap;
import com.fr.bi.cube.engine.newio.NIOWriter;
import com.fr.bi.cube.engine.newio.write.DoubleNIOWriter;
import com.fr.bi.cube.engine.store.ColumnIndexKey;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.BITableKey;
import com.fr.bi.data.tabledatapackage.DBDataSource;
import com.fr.bi.log.BILogManager;
import com.fr.data.core.db.ColumnInformation;
import com.fr.data.core.db.DBUtils;
import com.fr.data.core.db.dialect.Dialect;
import com.fr.data.core.db.dialect.DialectFactory;
import com.fr.data.core.db.dml.Table;
import com.fr.data.impl.Connection;
import com.fr.general.ComparatorUtils;
import com.fr.stable.StringUtils;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Index table that patches the previous cube instead of rebuilding it; the constructor binds
 * cubeReader and sets isIncreaseLoader.
 */
public class IncrementalIndexTable extends AbstractIndexTable {
    /**
     * operateType codes used by readResultRows and IndexedRowList: 0 delete, 1 insert, 2 modify;
     * the calls in this class pass the matching literals.
     */
    private static final int DELETE_TYPE = 0;
    private static final int INSERT_TYPE = 1;
    private static final int MODIFY_TYPE = 2;
    /**
     * Existing cube of the same table, looked up by database, schema, table and link; it supplies
     * old groups, the old row count, date ranges and the directory the backup copies from.
     */
    protected CubeTable cubeReader;
    /**
     * Maps a delete key value to an IndexedRowList holding only that key; a later row with the
     * same key replaces the earlier one, and keys absent from the old cube or also modified are
     * dropped before use.
     */
    private Map deleteValueMap = new ConcurrentHashMap();
    /**
     * Maps a modify key value to the full new row read from the table; fillIncreaseRecord drops
     * keys absent from the old cube, so such rows are neither rewritten nor inserted.
     */
    private Map modifyValueMap = new ConcurrentHashMap();
    /**
     * Maps an old row position to its new row for modified keys, ascending by position, so writing
     * and group building both walk modified rows in position order.
     */
    protected Map sortedRows = new TreeMap(BIBaseConstant.COMPARATOR.COMPARABLE.ASC);
    /**
     * Inserted rows in result-set order; their target positions sit in rowPositions right after
     * the modified rows.
     */
    protected List<IndexedRowList> insertedRows = new ArrayList();
    /**
     * Target position per written row: the first sortedRows.size() slots follow sortedRows
     * ascending, and the remaining slots are filled by rebuildCubeFiles as each insert is placed.
     */
    protected int[] rowPositions;
    /**
     * Freed positions in ascending order, taken from removedLine.fcube plus the rows of deleted
     * keys; rebuildCubeFiles sets a slot to -1 once an insert takes it, and createIndex adds the
     * array length to the start value it passes on.
     */
    protected int[] reusableRowPositions;
    /**
     * Old positions whose entries must leave the old group indexes: rows of modified keys, deleted
     * rows and positions already listed in removedLine.fcube. GroupCursor filters old groups
     * against it.
     */
    protected HashSet<Integer> removedRowSet = new HashSet();
    /**
     * Index of the table column whose name matches the first column of the delete query, or -1,
     * which switches off every delete step; modifyKeyColumn plays the same role for the modify
     * query.
     */
    private int deleteKeyColumn = -1;
    private int modifyKeyColumn = -1;


    public IncrementalIndexTable(String dbName, String schema, String tableName, String showName, String dbLink, int version) {
        super(dbName, schema, tableName, showName, dbLink, version);
        this.cubeReader = CubeIndexManager.getInstance().getTableIndexByKey(dbName, schema, tableName, dbLink);
        this.isIncreaseLoader = true;
    }

    @Override
    protected void writeStartLog() {
        System.out.println("开始增量生成表：" + this.tabledataKey.toString() + " Cube文件：");
    }

    /**
     * Reads the changes from the database and patches the copied cube files through writers. It
     * stores the resulting row count as the only line of other.fcube and returns it: the old count
     * plus the inserts that did not fit into freed positions.
     */
    @Override
    protected long writeSimpleIndex(NIOWriter[] writers, long startTime) {
        System.out.println("表: " + this.tabledataKey.toString() + "读取数据并生成简单索引：");
        this.executeIncrementQueries();
        long rowCount = this.rebuildCubeFiles(writers);
        BILogManager.getInstance().info_table_reading(new BITableKey(this.tabledataKey.getDbName(), this.tabledataKey.getSchema(), this.tabledataKey.getTableName(), this.tabledataKey.getShowName(), this.tabledataKey.getDBLink()), System.currentTimeMillis() - startTime);
        File cubeOtherFile = new File(this.path, "other.fcube");
        ArrayList lines = new ArrayList();
        lines.add(String.valueOf(rowCount));
        CubeFileUtils.writeValueListToFile(lines, cubeOtherFile);
        return rowCount;
    }

    /**
     * Runs up to three queries in a fixed order (modify, delete, insert) and feeds each result set
     * to readResultRows with its operation code. The key columns must be resolved first, because
     * both the modify WHERE clause and the delete read depend on them. Any failure is printed and
     * rethrown as a RuntimeException naming the table.
     */
    protected void executeIncrementQueries() {
        SingleTableUpdateAction tableUpdateAction = BIInterfaceAdapter.getBIBusiPackManager().getSingleTableUpdateAction(this.tabledataKey.createKey());
        String deleteSQL = tableUpdateAction.getRemove();
        String updateSQL = tableUpdateAction.getModify();
        Connection conn = ((DBDataSource) this.tabledataSrouce).getConnection();
        java.sql.Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        boolean isSetTime = false;
        Table tableObj = new Table(this.tabledataKey.getSchema(), this.tabledataKey.getTableName());

        try {
            // Fills deleteKeyColumn and modifyKeyColumn and resets the matching maps; a date-typed
            // key throws here, which fails the whole update.
            this.resolveKeyColumns(deleteSQL, updateSQL, conn);

            // A short-lived connection used only to pick the SQL dialect for the table name and
            // the fetch size.
            con = conn.createConnection();
            StringBuffer err = new StringBuffer();
            Dialect dialect = DialectFactory.generateDialect(con);
            con.close();
            String sqlSeg;
            // Modified rows are re-read from the table itself: the modify query becomes an IN
            // subquery on the key column, so it must return a single column of key values.
            if (!StringUtils.isEmpty(updateSQL) && this.modifyKeyColumn != -1) {
                con = conn.createConnection();
                // Example: with key column ID and modify query SELECT ID FROM CHANGES, the full
                // query is SELECT * FROM <table> t WHERE t.ID IN (SELECT ID FROM CHANGES).
                sqlSeg = " WHERE " + "t." + this.columns[this.modifyKeyColumn].getFieldName() + " IN " + "(" + updateSQL + ")";
                String sql1 = "SELECT * FROM " + dialect.table2SQL(tableObj) + " " + "t" + sqlSeg;
                sql1 = this.dealWithSqlCharSet(sql1, conn);
                System.out.println("开始执行sql查询:" + sql1);
                // 1003 and 1007 are the JDBC TYPE_FORWARD_ONLY and CONCUR_READ_ONLY constants,
                // giving a read-once cursor; a driver that rejects the fetch size keeps its own
                // default.
                st = con.createStatement(1003, 1007);

                try {
                    st.setFetchSize(dialect.getFetchSize());
                } catch (Exception e) {
                    ;
                }

                // Whichever query runs first sets sqlTime; later branches check isSetTime so the
                // mark is not moved forward.
                this.sqlTime = System.currentTimeMillis();
                isSetTime = true;
                rs = st.executeQuery(sql1);
                this.readResultRows(rs, conn, 2, this.modifyKeyColumn);

                try {
                    con.close();
                    st.close();
                    rs.close();
                } catch (Throwable e) {
                    ;
                }
            }

            // The delete statement runs as written, and only its first column, read as the key
            // column, is kept.
            if (!StringUtils.isEmpty(deleteSQL) && this.deleteKeyColumn != -1) {
                con = conn.createConnection();
                st = con.createStatement(1003, 1007);

                try {
                    st.setFetchSize(dialect.getFetchSize());
                } catch (Exception e) {
                    ;
                }

                sqlSeg = this.dealWithSqlCharSet(deleteSQL, conn);
                System.out.println("开始执行sql查询:" + sqlSeg);
                if (!isSetTime) {
                    this.sqlTime = System.currentTimeMillis();
                    isSetTime = true;
                }

                rs = st.executeQuery(sqlSeg);
                this.readResultRows(rs, conn, 0, this.deleteKeyColumn);

                try {
                    con.close();
                    st.close();
                    rs.close();
                } catch (Throwable e) {
                    ;
                }
            }

            // The insert query always runs, wrapped as derived table t so any SELECT fits, and its
            // full rows are appended to insertedRows.
            con = conn.createConnection();
            st = con.createStatement(1003, 1007);
            sqlSeg = "SELECT * FROM (" + tableUpdateAction.getInsert() + ") " + "t";
            sqlSeg = this.dealWithSqlCharSet(sqlSeg, conn);
            System.out.println("开始执行sql查询:" + sqlSeg);
            if (!isSetTime) {
                this.sqlTime = System.currentTimeMillis();
            }

            rs = st.executeQuery(sqlSeg);
            this.readResultRows(rs, conn, 1, -1);
        } catch (Throwable e) {
            e.printStackTrace();
            throw new RuntimeException(this.tabledataKey + ":增量更新失败");
        } finally {
            try {
                con.close();
                st.close();
                rs.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Resolves both key columns and gives each a fresh map when its type is number (0) or string
     * (1). A date key (3) or any other type raises UnsupportedOperationException. A key of -1 only
     * logs that the operation is skipped, and its map stays as initialized on the field.
     */
    private void resolveKeyColumns(String deleteSQL, String updateSQL, Connection conn) throws Exception {
        this.deleteKeyColumn = this.findDeleteKeyColumn(deleteSQL, updateSQL, conn);
        this.modifyKeyColumn = this.findModifyKeyColumn(deleteSQL, updateSQL, conn);
        if (this.modifyKeyColumn == -1) {
            System.out.println(this.tabledataKey.toString() + " 修改sql没有设置主键，不进行增量修改操作");
        } else if (this.columns[this.modifyKeyColumn].getType() == 1) {
            this.modifyValueMap = new ConcurrentHashMap();
        } else if (this.columns[this.modifyKeyColumn].getType() == 0) {
            this.modifyValueMap = new ConcurrentHashMap();
        } else {
            throw new UnsupportedOperationException("不支持日期类型的主键");
        }

        if (this.deleteKeyColumn == -1) {
            System.out.println(this.tabledataKey.toString() + " 删除sql均没有设置主键，不进行增量删除操作");
        } else if (this.columns[this.deleteKeyColumn].getType() == 1) {
            this.deleteValueMap = new ConcurrentHashMap();
        } else if (this.columns[this.deleteKeyColumn].getType() == 0) {
            this.deleteValueMap = new ConcurrentHashMap();
        } else {
            throw new UnsupportedOperationException("不支持日期类型的主键");
        }

    }

    /**
     * Reads the column metadata of the delete query and returns the index of the table column
     * whose field name equals the query's first column name. If several columns match, the last
     * index wins; no match gives -1. An empty delete query returns -1 without touching the
     * database.
     */
    private int findDeleteKeyColumn(String deleteSQL, String updateSQL, Connection conn) throws Exception {
        int deleteKeyColumn = -1;
        if (!StringUtils.isEmpty(deleteSQL)) {
            // deleteSQL is non-empty inside this branch, so the delete query is always the one
            // inspected.
            String sql = StringUtils.isEmpty(deleteSQL) ? updateSQL : deleteSQL;
            java.sql.Connection con = conn.createConnection();
            ColumnInformation columnInformation;
            try {
                // A metadata failure closes the connection before the exception propagates to
                // executeIncrementQueries.
                columnInformation = DBUtils.checkInColumnInformation(con, sql)[0];
            } catch (Exception e) {
                con.close();
                throw e;
            }

            for (int i = 0; i < this.databaseColumnLength; ++i) {
                if (ComparatorUtils.equals(columnInformation.getColumnName(), this.columns[i].getFieldName())) {
                    deleteKeyColumn = i;
                }
            }

            try {
                con.close();
                con = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return deleteKeyColumn;
    }

    /**
     * Same lookup as findDeleteKeyColumn, applied to the modify query: the first result column
     * name is matched against the table field names, the last match wins, and the result is -1
     * when the query is empty or nothing matches.
     */
    private int findModifyKeyColumn(String deleteSQL, String updateSQL, Connection conn) throws Exception {
        int modifyKeyColumn = -1;
        if (!StringUtils.isEmpty(updateSQL)) {
            String sql = updateSQL;
            java.sql.Connection con = conn.createConnection();
            ColumnInformation columnInformation;
            try {
                columnInformation = DBUtils.checkInColumnInformation(con, sql)[0];
            } catch (Exception e) {
                con.close();
                throw e;
            }

            for (int i = 0; i < this.databaseColumnLength; ++i) {
                if (ComparatorUtils.equals(columnInformation.getColumnName(), this.columns[i].getFieldName())) {
                    modifyKeyColumn = i;
                }
            }

            try {
                con.close();
                con = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return modifyKeyColumn;
    }

    /**
     * Turns each result row into a list indexed by table column and files it by operateType.
     * Inserts are appended; modifies and deletes are keyed by the value read in keyColumn, so
     * duplicate keys keep only the last row. Strings are converted only when the connection names
     * both an original and a new charset.
     */
    private void readResultRows(ResultSet rs, Connection conn, int operateType, int keyColumn) throws Exception {
        String originalCharset = conn.getOriginalCharsetName();
        String newCharset = conn.getNewCharsetName();
        boolean needChange = StringUtils.isNotBlank(originalCharset) && StringUtils.isNotBlank(newCharset);

        while (rs.next()) {
            // i is the 1-based result column to read. It advances only for usable columns, so the
            // nth usable table column reads result column n.
            int i = 0;
            ArrayList rowData = new ArrayList();
            Object value = null;

            for (int j = 0; j < this.databaseColumnLength; ++j) {
                BIDataColumn column = this.columns[j];
                if (column.isUsable()) {
                    // The skip happens before i advances, so a delete's key always comes from
                    // result column 1, whichever table column the key is.
                    if (operateType == 0 && j != keyColumn) {
                        continue;
                    }
                    ++i;
                    int columnType = column.getType();
                    Object data;
                    // Type 3 is read as a timestamp and stays null if the driver fails. Type 0 is
                    // read as a double, so an SQL NULL becomes 0.0. Every other type is read as a
                    // string.
                    if (columnType == 3) {
                        data = null;

                        try {
                            data = rs.getTimestamp(i);
                        } catch (Exception e) {
                            ;
                        }
                    } else if (columnType == 0) {
                        double data1 = rs.getDouble(i);
                        data = new Double(data1);
                    } else {
                        String data2 = rs.getString(i);
                        if (needChange) {
                            data = this.dealWithValueCharSet(data2, originalCharset, newCharset);
                        } else {
                            data = data2;
                        }
                    }

                    // The key value stays null unless the loop reaches keyColumn. For deletes only
                    // the key column is read, from the first result column.
                    if (j == keyColumn) {
                        value = data;
                    }

                    rowData.add(data);
                    // delete rows keep only the key column
                    if (operateType == 0) {
                        break;
                    }
                } else if (operateType != 0) {
                    // an unusable column keeps its place with null, so rows are indexed by column
                    rowData.add(null);
                }
            }

            // ConcurrentHashMap rejects null keys, so a delete or modify row whose string key is
            // SQL NULL throws here, which fails the update.
            switch (operateType) {
                case 0:
                    this.deleteValueMap.put(value, new IndexedRowList(operateType, rowData));
                    break;
                case 1:
                    this.insertedRows.add(new IndexedRowList(operateType, rowData));
                    break;
                case 2:
                    this.modifyValueMap.put(value, new IndexedRowList(operateType, rowData));
                    break;
            }
        }

    }

    /**
     * Copies the old cube files, works out target positions with loadIndexState, then writes
     * modified rows over their old positions and places inserted rows, first into freed positions
     * and then after the old row count. Example: old count 10, freed positions 3 and 7, three
     * inserts go to 3, 7 and 10; the count returns as 11 and removedLine.fcube is rewritten empty.
     * With one insert, it goes to 3 and the file keeps 7.
     */
    private long rebuildCubeFiles(NIOWriter[] writers) {
        System.out.println("正在读取：" + this.tabledataKey.toString() + " Cube文件：");
        long rowCount = this.backupCubeFiles(writers);
        System.out.println("完成读取：" + this.tabledataKey.toString() + " Cube文件：");
        // Created empty when missing, so loadIndexState can always read it.
        File file = new File(this.path, "removedLine.fcube");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Must run after the backup, because it reads the removedLine.fcube copied into this.path.
        this.loadIndexState(file);
        int i = 0;

        // i walks sortedRows in ascending position order, matching the ascending prefix that
        // loadIndexState wrote into rowPositions.
        for (Iterator rowIterator = this.sortedRows.values().iterator(); rowIterator.hasNext(); ++i) {
            IndexedRowList row = (IndexedRowList) rowIterator.next();
            if (this.rowPositions[i] != -1) {
                this.writeRowToWriters(writers, (long) this.rowPositions[i], row.getRows());
            }
        }

        int writeIndex = 0;

        // i carries on from the modified rows, so inserts fill rowPositions right after them, at
        // the same offsets the group builders read.
        for (Iterator insertIterator = this.insertedRows.iterator(); insertIterator.hasNext(); ++i) {
            IndexedRowList row2 = (IndexedRowList) insertIterator.next();
            if (writeIndex < this.reusableRowPositions.length) {
                this.writeRowToWriters(writers, (long) this.reusableRowPositions[writeIndex], row2.getRows());
                this.rowPositions[i] = this.reusableRowPositions[writeIndex];
                // Marking the slot -1 keeps it out of removedLine.fcube below.
                this.reusableRowPositions[writeIndex] = -1;
                ++writeIndex;
            } else {
                this.writeRowToWriters(writers, rowCount, row2.getRows());
                this.rowPositions[i] = (int) rowCount;
                ++rowCount;
            }
        }

        // Writers are saved and dropped only after every row is placed; each date writer first
        // gets the old cube's max and min date for the same column index.
        for (i = 0; i < writers.length; ++i) {
            if (writers[i] != null) {
                if (writers[i] instanceof DateRangeWriter) {
                    ((DateRangeWriter) writers[i]).updateRange(this.cubeReader.getMaxDate(new ColumnIndexKey(i)), this.cubeReader.getMinDate(new ColumnIndexKey(i)));
                }

                writers[i].save();
                writers[i].clear();
                writers[i] = null;
            }
        }

        // Freed positions that no insert took are written sorted, one per line, so the next update
        // can reuse them.
        ArrayList fileLines = new ArrayList();
        TreeSet treeSet = new TreeSet(BIBaseConstant.COMPARATOR.COMPARABLE.ASC);

        for (i = 0; i < this.reusableRowPositions.length; ++i) {
            if (this.reusableRowPositions[i] != -1) {
                treeSet.add(this.reusableRowPositions[i]);
            }
        }

        Iterator idIterator = treeSet.iterator();

        while (idIterator.hasNext()) {
            Object id = idIterator.next();
            fileLines.add(String.valueOf(id));
        }

        CubeFileUtils.writeValueListToFile(fileLines, file);
        return rowCount;
    }

    /**
     * Registers a fresh IncreaseResult for this table and prunes the key maps. From the old cube
     * it then computes three things: the old positions of modified keys (into sortedRows and the
     * rowPositions prefix), all freed positions (reusableRowPositions), and every old position
     * whose group entries must be dropped (removedRowSet).
     */
    protected void loadIndexState(File removedLineFile) {
        IncreaseResult increaseResult = new IncreaseResult();
        this.currentIncrease.put(this.tabledataKey, increaseResult);
        // Pruning must come first: rowPositions is sized from modifyValueMap, and the group
        // lookups below expect every key to exist in the old cube.
        this.fillIncreaseRecord(increaseResult);
        if (this.modifyKeyColumn != -1) {
            CubeCollectionGetter in = this.cubeReader.loadGroup(this.columns[this.modifyKeyColumn].createColumnKey(), new BITableRelation[0]);
            // Room for one position per modified key and one per inserted row; rebuildCubeFiles
            // fills the insert tail later.
            this.rowPositions = new int[this.modifyValueMap.size() + this.insertedRows.size()];
            // Group indexes come back in the order of the modifyValueMap key array, so index iter
            // belongs to the iter-th key.
            GroupValueIndex[] writeWriter = (GroupValueIndex[]) in.get(this.modifyValueMap.keySet().toArray(in.createKey(this.modifyValueMap.size())));

            // Each row the traversal visits for a key is stored in that key's slot and added to
            // removedRowSet, so the old groups forget it and the new values arrive through the
            // modify stream.
            for (int iter = 0; iter < writeWriter.length; ++iter) {
                final int rowKey = iter;
                BrokenTraversalAction row = new BrokenTraversalAction() {
                    @Override
                    public boolean actionPerformed(int row) {
                        IncrementalIndexTable.this.rowPositions[rowKey] = row;
                        IncrementalIndexTable.this.removedRowSet.add(row);
                        return true;
                    }
                };
                writeWriter[iter].BrokenableTraversal(row);
            }

            int entryIndex = 0;

            // The entry set is walked in the same map order as the key array above, so entryIndex
            // lines up with the slot filled for that key.
            for (Iterator entryIterator = this.modifyValueMap.entrySet().iterator(); entryIterator.hasNext(); ++entryIndex) {
                Map.Entry reusableWriter = (Map.Entry) entryIterator.next();
                Object writer = reusableWriter.getKey();
                IndexedRowList rowList = (IndexedRowList) reusableWriter.getValue();
                // A key that is both modified and deleted counts only as modified: removing it
                // here keeps its rows out of the delete lookup below.
                this.deleteValueMap.remove(writer);
                // Keyed by old position, the TreeMap sorts modified rows; two keys that report the
                // same position leave one entry.
                this.sortedRows.put(this.rowPositions[entryIndex], rowList);
                increaseResult.putEntry(this.rowPositions[entryIndex], rowList);
            }

            // Rewrites the rowPositions prefix with the sorted positions so slot k matches the
            // k-th entry of sortedRows; for example, modified keys found at 8 and then 2 end up as
            // 2, 8.
            Iterator positionIterator = this.sortedRows.keySet().iterator();

            for (int position = 0; positionIterator.hasNext(); ++position) {
                this.rowPositions[position] = ((Integer) positionIterator.next()).intValue();
            }
        } else {
            this.rowPositions = new int[this.insertedRows.size()];
        }

        // Each line is one freed position from an earlier run; a non-numeric line makes parseInt
        // throw.
        List lines = BIBaseUtils.readFileByLines(removedLineFile);
        final TreeSet removedRows = new TreeSet(BIBaseConstant.COMPARATOR.COMPARABLE.ASC);

        for (int lineIndex = 0; lineIndex < lines.size(); ++lineIndex) {
            String line = (String) lines.get(lineIndex);
            int id = Integer.parseInt(line);
            removedRows.add(Integer.valueOf(id));
            this.removedRowSet.add(Integer.valueOf(id));
        }

        int index;
        // Every row of each remaining delete key becomes both reusable and removed, and is
        // recorded in the IncreaseResult.
        if (this.deleteKeyColumn != -1) {
            CubeCollectionGetter deleteGetter = this.cubeReader.loadGroup(this.columns[this.deleteKeyColumn].createColumnKey(), new BITableRelation[0]);
            GroupValueIndex[] deleteIndexes = (GroupValueIndex[]) deleteGetter.get(this.deleteValueMap.keySet().toArray(deleteGetter.createKey(this.deleteValueMap.size())));

            for (index = 0; index < deleteIndexes.length; ++index) {
                int groupIndex = index;
                BrokenTraversalAction action = new BrokenTraversalAction() {
                    @Override
                    public boolean actionPerformed(int row) {
                        removedRows.add(Integer.valueOf(row));
                        IncrementalIndexTable.this.removedRowSet.add(Integer.valueOf(row));
                        increaseResult.addRowIndex(row);
                        return true;
                    }
                };
                deleteIndexes[index].BrokenableTraversal(action);
            }
        }

        // TreeSet order makes reusableRowPositions ascending, so inserts fill the lowest free
        // positions first, and a position found both in the file and among deleted rows counts
        // once.
        this.reusableRowPositions = new int[removedRows.size()];
        Iterator removedIterator = removedRows.iterator();

        for (index = 0; removedIterator.hasNext(); ++index) {
            Integer removedRow = (Integer) removedIterator.next();
            this.reusableRowPositions[index] = removedRow.intValue();
        }

    }

    /**
     * Drops delete and modify keys whose group in the old cube is missing or empty, so later
     * lookups see only keys with rows, then adds every inserted row to result.
     */
    private void fillIncreaseRecord(IncreaseResult result) {
        CubeCollectionGetter in;
        Iterator iter;
        if (this.deleteKeyColumn != -1) {
            in = this.cubeReader.loadGroup(new ColumnIndexKey(this.deleteKeyColumn), new BITableRelation[0]);
            iter = this.deleteValueMap.entrySet().iterator();

            // drop keys that have no rows in the existing cube
            while (iter.hasNext()) {
                Object id = ((Map.Entry) iter.next()).getKey();
                Object[] groupKey = in.createKey(1);
                groupKey[0] = id;
                GroupValueIndex groupIndex = (GroupValueIndex) in.get(groupKey)[0];
                if (groupIndex == null || groupIndex.isAllEmpty()) {
                    iter.remove();
                }
            }
        }

        if (this.modifyKeyColumn != -1) {
            in = this.cubeReader.loadGroup(new ColumnIndexKey(this.modifyKeyColumn), new BITableRelation[0]);
            iter = this.modifyValueMap.entrySet().iterator();

            while (iter.hasNext()) {
                Object key = ((Map.Entry) iter.next()).getKey();
                Object[] groupKey = in.createKey(1);
                groupKey[0] = key;
                GroupValueIndex groupIndex = (GroupValueIndex) in.get(groupKey)[0];
                if (groupIndex == null || groupIndex.isAllEmpty()) {
                    iter.remove();
                }
            }
        }

        IndexedRowList row;
        // The loop body only fetches the row; the update clause passes it to result.addEntry, so
        // every insert is recorded.
        for (iter = this.insertedRows.iterator(); iter.hasNext(); result.addEntry(row)) {
            row = (IndexedRowList) iter.next();
        }

    }

    /**
     * Writes one row at position i, with writer j taking rowData element j. Unusable columns are
     * skipped, but rowData still needs a placeholder at their index, which readResultRows adds for
     * inserts and modifies.
     */
    private void writeRowToWriters(NIOWriter[] whiteBg, long i, ArrayList rowData) {
        for (int j = 0; j < whiteBg.length; ++j) {
            if (this.columns[j].isUsable()) {
                whiteBg[j].add(i, rowData.get(j));
            }
        }

    }

    /**
     * Copies each writer's file from the old cube directory into this.path (for date writers, the
     * date file and the max/min file), plus removedLine.fcube. Returns the old row count, which
     * serves as the first position for appended rows.
     */
    protected long backupCubeFiles(NIOWriter[] nioWriterArray) {
        File origin = new File(((CubeTableIndexCache) this.cubeReader).getDirPath());
        File backup = new File(this.path);
        if (!backup.exists()) {
            backup.mkdirs();
        }

        NIOWriter[] writerArray = nioWriterArray;
        int writerCount = nioWriterArray.length;

        for (int index = 0; index < writerCount; ++index) {
            NIOWriter w = writerArray[index];
            File baseFile = w.getBaseFile();
            if (w instanceof DateRangeWriter) {
                baseFile = ((DateRangeWriter) w).getDateFile();
                this.backupFile(baseFile.getName(), origin, backup);
                baseFile = ((DateRangeWriter) w).getMaxMinFile();
                this.backupFile(baseFile.getName(), origin, backup);
                // The copied max/min file holds the minimum on its first line and the maximum on
                // its second; the writer's range is seeded only when both lines exist.
                List maxMin = BIBaseUtils.readFileByLines(baseFile);
                if (maxMin.size() > 1) {
                    long min = Long.parseLong((String) maxMin.get(0));
                    long max = Long.parseLong((String) maxMin.get(1));
                    ((DateRangeWriter) w).setRange(min, max);
                }
            } else {
                this.backupFile(baseFile.getName(), origin, backup);
            }
        }

        this.backupFile("removedLine.fcube", origin, backup);
        return this.cubeReader.getRowCount();
    }

    // copies the file and its numbered continuation parts
    private void backupFile(String fileName, File origin, File backup) {
        // Example: for a.fcube it copies a.fcube, then a.fcube_0, a.fcube_1 and so on, stopping at
        // the first missing name. A missing base file copies nothing, and a failed copy is printed
        // while the loop moves on.
        int i = -1;
        File file = new File(origin, fileName);

        for (; file.exists(); file = new File(origin, fileName + "_" + i)) {
            try {
                CubeEngineUtils.copyFileMapped(file, new File(backup, file.getName()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ++i;
        }

    }

    /**
     * Builds one column's group index after the rows are written: string columns always, number
     * columns only when they are primary or foreign keys of the object being generated, and date
     * columns through a DateRangeReader over the new directory. The long passed on is start plus
     * the number of freed positions.
     */
    @Override
    protected void createIndex(int i, long start) {
        BIDataColumn column = this.columns[i];
        boolean isPrimary = SingleCubeManager.getInstance().getGeneratringObject().isPrimayKey(column);
        boolean isForeign = false;
        isForeign = SingleCubeManager.getInstance().getGeneratringObject().isForeignKey(column);
        if (column.getType() == 1) {
            BILogManager.getInstance().info_column(new BITableKey(this.tabledataKey.getDbName(), this.tabledataKey.getSchema(), this.tabledataKey.getTableName(), this.tabledataKey.getShowName(), this.tabledataKey.getDBLink()), column.getFieldName(), 0L, 0);
            this.createStringGroupIndex(i, isPrimary, start + (long) this.reusableRowPositions.length);
        } else if (column.getType() == 0) {
            // Number columns that are neither primary nor foreign keys get no group index here.
            if (isPrimary || isForeign) {
                BILogManager.getInstance().info_column(new BITableKey(this.tabledataKey.getDbName(), this.tabledataKey.getSchema(), this.tabledataKey.getTableName(), this.tabledataKey.getShowName(), this.tabledataKey.getDBLink()), column.getFieldName(), 0L, 0);
                this.createNumberGroupIndex(i, isPrimary, start + (long) this.reusableRowPositions.length);
            }
        } else if (column.getType() == 3) {
            BILogManager.getInstance().info_column(new BITableKey(this.tabledataKey.getDbName(), this.tabledataKey.getSchema(), this.tabledataKey.getTableName(), this.tabledataKey.getShowName(), this.tabledataKey.getDBLink()), column.getFieldName(), 0L, 0);
            long columnStart = System.currentTimeMillis();
            DateRangeReader reader = new DateRangeReader(this.path, column.getFieldName(), start + (long) this.reusableRowPositions.length, null);
            this.createDateColumnIndex(reader, i, column, start + (long) this.reusableRowPositions.length);
            reader.clear();
            BILogManager.getInstance().info_column(new BITableKey(this.tabledataKey.getDbName(), this.tabledataKey.getSchema(), this.tabledataKey.getTableName(), this.tabledataKey.getShowName(), this.tabledataKey.getDBLink()), column.getFieldName(), System.currentTimeMillis() - columnStart);
        }

    }

    /**
     * Groups modified rows by their new value at their old positions, and inserted rows by value
     * at their placed positions, leaving null values out. It then merges both with the old cube's
     * groups into the group file and the column index file, and stores the number of distinct
     * values in groupCounts.
     */
    private void createStringGroupIndex(int columnIndex, boolean isPrimayKey, long start) {
        long columnStart = System.currentTimeMillis();
        TreeMap incrementVsMap = new TreeMap(BIBaseConstant.COMPARATOR.STRING.ASC_STRING_CC);
        TreeMap insertVsMap = new TreeMap(BIBaseConstant.COMPARATOR.STRING.ASC_STRING_CC);
        Iterator rowIterator = this.sortedRows.entrySet().iterator();

        Map.Entry entry;
        IntList positions;
        String groupValue;
        while (rowIterator.hasNext()) {
            entry = (Map.Entry) rowIterator.next();
            groupValue = (String) ((IndexedRowList) entry.getValue()).getRows().get(columnIndex);
            if (groupValue != null) {
                positions = (IntList) incrementVsMap.get(groupValue);
                if (positions == null) {
                    positions = new IntList();
                    incrementVsMap.put(groupValue, positions);
                }

                positions.add(((Integer) entry.getKey()).intValue());
            }
        }

        // Starts one before the first insert slot, so the first increment reaches
        // sortedRows.size(), the offset rebuildCubeFiles gave inserts in rowPositions.
        int rowIndex = this.sortedRows.size() - 1;
        for (rowIterator = this.insertedRows.iterator(); rowIterator.hasNext(); ) {
            ++rowIndex;
            groupValue = (String) ((IndexedRowList) rowIterator.next()).getRows().get(columnIndex);
            if (groupValue != null) {
                positions = (IntList) insertVsMap.get(groupValue);
                if (positions == null) {
                    positions = new IntList();
                    insertVsMap.put(groupValue, positions);
                }

                positions.add(this.rowPositions[rowIndex]);
            }
        }

        int count = 0;
        File groupFile = new File(this.path, "group_" + this.columns[columnIndex].getFieldName() + ".fcube");
        FixedStringWriter stringWriter = new FixedStringWriter(groupFile, this.columns[columnIndex].getColumnSize());
        ByteArrayWriter type = new ByteArrayWriter(createColumnIndexPath(this.path, columnIndex));
        // Old groups of this column from the previous cube; their cursor filters removedRowSet out
        // of each group.
        Iterator keyIt = ((StringReadGroupMap) this.cubeReader.loadGroup(this.columns[columnIndex].createColumnKey(), new BITableRelation[0])).entrySet().iterator();
        Iterator ingKeys = insertVsMap.entrySet().iterator();
        Iterator idgvi = incrementVsMap.entrySet().iterator();
        Comparator category = BIBaseConstant.COMPARATOR.STRING.ASC_STRING_CC;
        // Three sorted streams share one comparator: the old groups, whose values are group
        // indexes, and the inserts and modified rows, whose values are position lists.
        GroupCursor usCursor = this.new GroupCursor(keyIt, true, category);
        GroupCursor ngCursor = this.new GroupCursor(ingKeys, false, category);
        GroupCursor idgCursor = this.new GroupCursor(idgvi, false, category);
        count = this.writeStringGroups(usCursor, ngCursor, idgCursor, category, isPrimayKey, stringWriter, type);
        this.groupCounts[columnIndex] = count;
        stringWriter.clear();
        type.clear();
        this.writeIndexVersion(this.columns[columnIndex].getFieldName());
        BILogManager.getInstance().info_column(new BITableKey(this.tabledataKey.getDbName(), this.tabledataKey.getSchema(), this.tabledataKey.getTableName(), this.tabledataKey.getShowName(), this.tabledataKey.getDBLink()), this.columns[columnIndex].getFieldName(), System.currentTimeMillis() - columnStart);
    }

    /**
     * Three-way merge: each pass takes the smallest current key, asks every cursor for it, and ORs
     * the indexes of those that match, so one value yields one group. Example: old keys a and c,
     * insert key b and modified key a give groups a (old OR modified), b and c, count 3. An old
     * value whose rows were all removed still gets an entry, built from no rows. The merge relies
     * on each stream ascending under category.
     */
    private int writeStringGroups(GroupCursor usCursor, GroupCursor ngCursor, GroupCursor idgCursor, Comparator category, boolean isPrimayKey, FixedStringWriter fsw, ByteArrayWriter type) {
        int count;
        for (count = 0; !this.allCursorsExhausted(usCursor, ngCursor, idgCursor); ++count) {
            String now = null;
            TreeSet nowSet = new TreeSet(category);
            // A cursor resting on a null key offers no candidate.
            if (!usCursor.exhausted && usCursor.currentEntry.getKey() != null) {
                nowSet.add(usCursor.currentEntry.getKey());
            }

            if (!ngCursor.exhausted && ngCursor.currentEntry.getKey() != null) {
                nowSet.add(ngCursor.currentEntry.getKey());
            }

            if (!idgCursor.exhausted && idgCursor.currentEntry.getKey() != null) {
                nowSet.add(idgCursor.currentEntry.getKey());
            }

            Iterator e = nowSet.iterator();
            // The TreeSet's first element is the smallest key; if no cursor offers a non-null key,
            // the set is empty and next() throws NoSuchElementException.
            now = (String) e.next();
            GroupValueIndex gvi = null;
            // Only cursors resting on now match and advance; the others wait for a later pass, and
            // since at least one cursor advances each pass, the loop ends.
            GroupValueIndex igvi = usCursor.matchGroup(now, isPrimayKey);
            GroupValueIndex nigvi = ngCursor.matchGroup(now, isPrimayKey);
            GroupValueIndex ideVi = idgCursor.matchGroup(now, isPrimayKey);
            if (igvi != null) {
                gvi = igvi;
            }

            if (nigvi != null) {
                if (gvi == null) {
                    gvi = nigvi;
                } else {
                    gvi = gvi.OR(nigvi);
                }
            }

            if (ideVi != null) {
                if (gvi == null) {
                    gvi = ideVi;
                } else {
                    gvi = gvi.OR(ideVi);
                }
            }

            // The value and its index bytes share slot count, so the n-th written value owns the
            // n-th index.
            fsw.add(count, (String) now);
            type.add(count, gvi.getBytes());
        }

        return count;
    }

    private boolean allCursorsExhausted(GroupCursor usCursor, GroupCursor ngCursor, GroupCursor idgCursor) {
        return usCursor.exhausted && ngCursor.exhausted && idgCursor.exhausted;
    }

    /**
     * Same build as createStringGroupIndex for a number column: Double values ordered ascending by
     * the comparable comparator, written to the group file through a DoubleNIOWriter with the
     * index bytes alongside.
     */
    private void createNumberGroupIndex(int columnIndex, boolean isPrimayKey, long start) {
        long columnStart = System.currentTimeMillis();
        TreeMap incrementVsMap = new TreeMap(BIBaseConstant.COMPARATOR.COMPARABLE.ASC);
        TreeMap insertVsMap = new TreeMap(BIBaseConstant.COMPARATOR.COMPARABLE.ASC);
        Iterator rowIterator = this.sortedRows.entrySet().iterator();

        IntList positions;
        Double groupValue;
        while (rowIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) rowIterator.next();
            groupValue = (Double) ((IndexedRowList) entry.getValue()).getRows().get(columnIndex);
            if (groupValue != null) {
                positions = (IntList) incrementVsMap.get(groupValue);
                if (positions == null) {
                    positions = new IntList();
                    incrementVsMap.put(groupValue, positions);
                }

                positions.add(((Integer) entry.getKey()).intValue());
            }
        }

        rowIterator = this.insertedRows.iterator();

        // Same offset as the string build: the first insert reads rowPositions[sortedRows.size()].
        for (int rowIndex = this.sortedRows.size() - 1; rowIterator.hasNext(); ) {
            ++rowIndex;
            groupValue = (Double) ((IndexedRowList) rowIterator.next()).getRows().get(columnIndex);
            if (groupValue != null) {
                positions = (IntList) insertVsMap.get(groupValue);
                if (positions == null) {
                    positions = new IntList();
                    insertVsMap.put(groupValue, positions);
                }

                positions.add(this.rowPositions[rowIndex]);
            }
        }

        File file = new File(this.path, "group_" + this.columns[columnIndex].getFieldName() + ".fcube");
        DoubleNIOWriter doubleWriter = new DoubleNIOWriter(file);
        ByteArrayWriter type = new ByteArrayWriter(createColumnIndexPath(this.path, columnIndex));
        Iterator keyIt = ((NumberReadGroupMap) this.cubeReader.loadGroup(this.columns[columnIndex].createColumnKey(), new BITableRelation[0])).entrySet().iterator();
        Iterator ingKeys = insertVsMap.entrySet().iterator();
        Iterator idgvi = incrementVsMap.entrySet().iterator();
        Comparator category = BIBaseConstant.COMPARATOR.COMPARABLE.ASC;
        GroupCursor usCursor = this.new GroupCursor(keyIt, true, category);
        GroupCursor ngCursor = this.new GroupCursor(ingKeys, false, category);
        GroupCursor idgCursor = this.new GroupCursor(idgvi, false, category);
        int count = this.writeNumberGroups(usCursor, ngCursor, idgCursor, category, isPrimayKey, doubleWriter, type);
        this.groupCounts[columnIndex] = count;
        doubleWriter.clear();
        type.clear();
        this.writeIndexVersion(this.columns[columnIndex].getFieldName());
        BILogManager.getInstance().info_column(new BITableKey(this.tabledataKey.getDbName(), this.tabledataKey.getSchema(), this.tabledataKey.getTableName(), this.tabledataKey.getShowName(), this.tabledataKey.getDBLink()), this.columns[columnIndex].getFieldName(), System.currentTimeMillis() - columnStart);
    }

    /**
     * Same three-way merge as writeStringGroups over Double keys: the matching cursors' indexes
     * are ORed, and each distinct value takes the next slot in both writers.
     */
    private int writeNumberGroups(GroupCursor usCursor, GroupCursor ngCursor, GroupCursor idgCursor, Comparator category, boolean isPrimayKey, DoubleNIOWriter doubleWriter, ByteArrayWriter type) {
        int count;
        for (count = 0; !this.allCursorsExhausted(usCursor, ngCursor, idgCursor); ++count) {
            Double now = null;
            TreeSet nowSet = new TreeSet(category);
            if (!usCursor.exhausted && usCursor.currentEntry.getKey() != null) {
                nowSet.add(usCursor.currentEntry.getKey());
            }

            if (!ngCursor.exhausted && ngCursor.currentEntry.getKey() != null) {
                nowSet.add(ngCursor.currentEntry.getKey());
            }

            if (!idgCursor.exhausted && idgCursor.currentEntry.getKey() != null) {
                nowSet.add(idgCursor.currentEntry.getKey());
            }

            Iterator e = nowSet.iterator();
            now = (Double) e.next();
            GroupValueIndex gvi = null;
            GroupValueIndex igvi = usCursor.matchGroup(now, isPrimayKey);
            GroupValueIndex nigvi = ngCursor.matchGroup(now, isPrimayKey);
            GroupValueIndex ideVi = idgCursor.matchGroup(now, isPrimayKey);
            if (igvi != null) {
                gvi = igvi;
            }

            if (nigvi != null) {
                if (gvi == null) {
                    gvi = nigvi;
                } else {
                    gvi = gvi.OR(nigvi);
                }
            }

            if (ideVi != null) {
                if (gvi == null) {
                    gvi = ideVi;
                } else {
                    gvi = gvi.OR(ideVi);
                }
            }

            doubleWriter.add(count, (Double) now);
            type.add(count, gvi.getBytes());
        }

        return count;
    }

    /**
     * Releases the previous cube reader bound at construction, if one was found.
     */
    @Override
    public void release() {
        if (this.cubeReader != null) {
            this.cubeReader.release();
        }

    }

    /**
     * Forward cursor over one sorted entry stream. It yields a group index only when asked for the
     * key it rests on, then steps on. It holds the current entry and a flag that is set once the
     * iterator runs out.
     */
    private class GroupCursor {
        private Iterator entryIterator;
        private Map.Entry currentEntry;
        private Comparator comparator;
        /**
         * True for old cube groups, whose values are GroupValueIndex objects to filter; false for
         * the IntList position lists built from new rows.
         */
        private boolean valueIsIndex;
        private boolean exhausted = false;

        private GroupCursor(Iterator incrementIterator, boolean valueIsIndex, Comparator comparator) {
            this.entryIterator = incrementIterator;
            this.valueIsIndex = valueIsIndex;
            this.comparator = comparator;
            // Loads the first entry up front, so an empty iterator starts exhausted.
            this.advance();
        }

        /**
         * Returns null without moving when the cursor is exhausted or the key differs under
         * comparator; on a match it builds the group index and advances. Primary key columns get
         * an IDGroupValueIndex, others a LargeGroupValueIndex, both sized by the outer rowCount.
         */
        private GroupValueIndex matchGroup(Object groupKey, boolean isPrimary) {
            if (this.exhausted) {
                return null;
            } else if (this.comparator.compare(groupKey, this.currentEntry.getKey()) == 0) {
                AbstractGroupValueIndex groupValueIndex = null;
                if (this.valueIsIndex) {
                    GroupValueIndex valueIndex = (GroupValueIndex) this.currentEntry.getValue();
                    final IntList impl = new IntList();
                    // keep only rows that were not removed or rewritten
                    valueIndex.Traversal(new TraversalAction() {
                        @Override
                        public void actionPerformed(int[] rows) {
                            for (int i = 0; i < rows.length; ++i) {
                                if (!IncrementalIndexTable.this.removedRowSet.contains(Integer.valueOf(rows[i]))) {
                                    impl.add(rows[i]);
                                }
                            }

                        }
                    });
                    // The old rows left after filtering form the group; for example, old rows 1, 4
                    // and 9 with 4 in removedRowSet give rows 1 and 9.
                    if (isPrimary) {
                        groupValueIndex = new IDGroupValueIndex(impl.toArray(), IncrementalIndexTable.this.rowCount);
                    } else {
                        groupValueIndex = LargeGroupValueIndex.createLargeGroupValueIndex(IncrementalIndexTable.this.rowCount, impl.toArray());
                    }
                } else if (isPrimary) {
                    // Positions of new rows are already final, so they go in without filtering.
                    groupValueIndex = new IDGroupValueIndex(((IntList) this.currentEntry.getValue()).toArray(), IncrementalIndexTable.this.rowCount);
                } else {
                    groupValueIndex = LargeGroupValueIndex.createLargeGroupValueIndex(IncrementalIndexTable.this.rowCount, ((IntList) this.currentEntry.getValue()).toArray());
                }

                this.advance();
                return (GroupValueIndex) groupValueIndex;
            } else {
                return null;
            }
        }

        /**
         * Once the iterator runs out, currentEntry keeps the last entry, so callers must check
         * exhausted before reading it.
         */
        private void advance() {
            if (this.entryIterator.hasNext()) {
                this.currentEntry = (Map.Entry) this.entryIterator.next();
            } else {
                this.exhausted = true;
            }

        }
    }
}
