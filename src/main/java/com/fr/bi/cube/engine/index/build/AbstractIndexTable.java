/*
 * Builds the on-disk cube for one database table in two phases. The read phase streams every row
 * into one value file per column (date, number or fixed-width string, chosen by the column's type
 * code) and writes the metadata files. The index phase reads those files back, groups row numbers
 * by distinct value in sorted order, and writes a value dictionary plus one bitmap per value for
 * each column. generateSimpleCube must succeed before generateIndexes does anything, because it
 * sets the simpleCubeGenerated flag; generateCube runs both phases, while call runs only the read
 * phase. The read phase fills the shared state (columns, rowCount, groupCounts, version, path)
 * that the index phase consumes, where inner tasks may index columns in parallel, each touching
 * only its own column's files and groupCounts slot.
 */
package com.fr.bi.cube.engine.index.build;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.aconfig.BIBusiPack;
import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.aconfig.userInfo.BILoginUserInfo;
import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.SingleCubeManager;
import com.fr.bi.cube.engine.filecache.DateRangeReader;
import com.fr.bi.cube.engine.filecache.FixedStringReader;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.IDGroupValueIndex;
import com.fr.bi.cube.engine.index.IntList;
import com.fr.bi.cube.engine.index.LargeGroupValueIndex;
import com.fr.bi.cube.engine.newio.NIOWriter;
import com.fr.bi.cube.engine.newio.read.DoubleNIOReader;
import com.fr.bi.cube.engine.newio.write.DoubleNIOWriter;
import com.fr.bi.cube.engine.newio.write.IntNIOWriter;
import com.fr.bi.cube.engine.util.write.ByteArrayWriter;
import com.fr.bi.cube.engine.util.write.DateRangeWriter;
import com.fr.bi.cube.engine.util.write.FixedStringWriter;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.BITableKey;
import com.fr.bi.data.db.BIColumn;
import com.fr.bi.data.db.BITable;
import com.fr.bi.data.tabledatapackage.BIAbstractDataSource;
import com.fr.bi.data.tabledatapackage.BIDataSource;
import com.fr.bi.log.BILogManager;
import com.fr.data.impl.Connection;
import com.fr.general.ComparatorUtils;
import com.fr.general.DateUtils;
import com.fr.json.JSONException;
import com.fr.stable.StringUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Generates the simple cube and the bitmap indexes of one table.
 */
public class AbstractIndexTable implements CubeGenerator, Callable<Object> {

    /**
     * Together with PERCENT_ROW_D, turns a progress fraction into a percentage with two decimals
     * in writeIndexLog.
     */
    protected static final int PERCENT_ROW = 10000;
    protected static final int PERCENT_ROW_D = 100;
    /**
     * Per-column progress sent to the log manager is split 70/30: the grouping pass reports 0 to
     * 70 and the writing pass 70 to 100.
     */
    protected static final int PERCENT_ROT_SEVENTY = 70;
    protected static final int PERCENT_ROT_THIRTY = 30;
    /**
     * Mask of 262143 (2^18 - 1); a counter ANDed with it is zero once every 262144 rows or groups,
     * which throttles progress output.
     */
    protected static final int LOG_ROW = (1 << 18) - 1;
    /**
     * Used only in the thread-count heuristic of createColumnIndexes.
     */
    private static final int BLOCK_SIZE = 1 << 19;
    /**
     * Source of both the column metadata and the row data; created from tabledataKey in the
     * constructor.
     */
    protected BIDataSource tabledataSrouce;
    protected BITableKey tabledataKey;
    protected BIDataColumn[] columns;
    /**
     * Distinct-value count per column, indexed like columns; filled by the string and number index
     * builders and written to group_length.fcube. Date columns record their counts in a file of
     * their own instead.
     */
    protected long[] groupCounts;
    /**
     * Folder holding every file this class writes for the table.
     */
    protected String path;
    /**
     * Number of columns reported by the source table; it sizes columns, the writers array and
     * groupCounts.
     */
    protected int databaseColumnLength;//数据库字段长度
    /**
     * Incremented once per writeTableVersion; index version files record version + 1 before that
     * increment, so both end up equal.
     */
    private int version = 0;
    private final static String READ_PROGRESS_TEXT = "读取并分组完成进度";
    private final static String WRITE_PROGRESS_TEXT = "写入索引完成进度";
    /**
     * Row count returned by the read phase, used as the row range of every index.
     */
    protected long rowCount = 0;
    /**
     * When true, generateSimpleCube leaves sqlTime unchanged instead of taking it from the source.
     */
    protected boolean isIncreaseLoader = false;

    /**
     * 如果Simple file构建完成，将此变量设为true
     */
    private boolean simpleCubeGenerated;
    /**
     * Written to time.fcube; stays -1 unless captured from the source.
     */
    protected long sqlTime = -1;

    /**
     * Increment results of the last and current runs, only stored through setIncreaseInfo in the
     * code here.
     */
    protected Map<BITableKey, IncreaseResult> lastIncrease;
    protected Map<BITableKey, IncreaseResult> currentIncrease;

    /**
     * Only computes the key, the data source and the temp path; nothing is written until a
     * generate method runs.
     */
    public AbstractIndexTable(String schema, String dbLink, String utableName, String connectionName, String tableName, int version) {
        this.tabledataKey = new BITableKey(schema, dbLink, utableName, connectionName, tableName);
        this.tabledataSrouce = BIAbstractDataSource.createBIDataSource(this.tabledataKey);
        this.path = CubeEngineUtils.getTempTablePath(schema, dbLink, utableName, tableName);
        this.version = version;
    }


    public void setIncreaseInfo(Map<BITableKey, IncreaseResult> lastIncrease, Map<BITableKey, IncreaseResult> currentIncrease) {
        this.lastIncrease = lastIncrease;
        this.currentIncrease = currentIncrease;
    }

    protected void writeStartLog() {
        System.out.println("开始生成表：" + tabledataKey.toString() + " Cube文件：");
    }

    /**
     * Read phase: builds one BIDataColumn and one value writer per source column, writes
     * main.fcube (one JSON line per column) and the cube version, then streams all rows through
     * the data source into the writers and stores the row count. The flag is cleared first and set
     * last, so generateIndexes skips its work after any failure; errors are logged and rethrown as
     * RuntimeException.
     */
    public void generateSimpleCube() {
        writeStartLog();
        this.simpleCubeGenerated = false;
        long t = System.currentTimeMillis();
        System.out.println("表: " + tabledataKey.toString() + "获取字段信息：");
        long t1 = System.currentTimeMillis();

        final BITable baseBITable = tabledataSrouce.getBaseBITable();
        Iterator<BIColumn> iterator = baseBITable.getBIColumnIterator();
        this.databaseColumnLength = baseBITable.getBIColumnLength();
        int index = 0;
        // These arrays are sized from the reported column length and filled in iterator order, so
        // position i means the same column in columns, the writers and groupCounts.
        this.columns = new BIDataColumn[this.databaseColumnLength];
        NIOWriter[] niowriter = new NIOWriter[this.databaseColumnLength];
        groupCounts = new long[this.databaseColumnLength];
        List<String> lines = new ArrayList<String>();
        try {
            while (iterator.hasNext()) {
                BIColumn bcolumn = iterator.next();
                BIDataColumn c = new BIDataColumn(tabledataKey.getDbName(), tabledataKey.getSchema(),
                        tabledataKey.getTableName(), bcolumn.getColumnName(), BIBaseUtils.checkColumnClassTypeFromSQL(bcolumn.getType()), bcolumn.getColumnSize());
                columns[index] = c;
                // column types: 3 date, 0 number, 1 string
                if (c.getType() == 3) {
                    niowriter[index] = new DateRangeWriter(path, columns[index].getFieldName());
                } else if (c.getType() == 0) {
                    // Old number and string files are deleted before their writers open them, so
                    // each writer starts from a fresh file.
                    File file = new File(path, "group_number_" + columns[index].getFieldName() + ".fcube");
                    if (file.exists()) {
                        file.delete();
                    }
                    niowriter[index] = new DoubleNIOWriter(file);
                } else if (c.getType() == 1) {
                    File file = new File(path, "primary_" + columns[index].getFieldName() + ".fcube");
                    if (file.exists()) {
                        file.delete();
                    }
                    niowriter[index] = new FixedStringWriter(file, bcolumn.getColumnSize());
                }
                // A column of any other type gets no writer; its null slot is skipped when the
                // writers are saved.
                index++;
                try {
                    // A JSON failure only skips that column's line, so main.fcube may then hold
                    // fewer lines than there are columns.
                    lines.add(c.createJSON().toString());
                } catch (JSONException e) {
                    FRContext.getLogger().error(e.getMessage(), e);
                }
            }
            //创建主文件夹和main.fcube
            File mainFile = new File(path);
            if (!mainFile.exists()) {
                mainFile.mkdirs();
            }
            CubeFileUtils.writeValueListToFile(lines, new File(mainFile, "main.fcube"));
            //版本号号
            writeCubeVersion();

            System.out.println("表: " + tabledataKey.toString() + "获取字段信息消耗时间：" + DateUtils.timeCostFrom(t1));
            // rowCount comes from the source's own row loop; the column files are saved and
            // cleared inside writeSimpleIndex before it returns.
            this.rowCount = writeSimpleIndex(niowriter, t);
            if (this.isIncreaseLoader == false) {
                sqlTime = tabledataSrouce.getSqlTime();
            }
            this.simpleCubeGenerated = true;
        } catch (Throwable e) {
            FRContext.getLogger().error(e.getMessage(), e);
            BILogManager.getInstance().error_table(tabledataKey, e.getClass().getName() + ":" + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Decides whether bit indexes are built. It is true when the current login user's table key
     * matches this table, or when any business table under this connection name, in a pack of the
     * object currently being generated, contains this table name.
     */
    protected boolean isTableGenerating() {
        BILoginUserInfo info = BIConnectionManager.getInstance().GeneratingUseGetLoginUserInfo();
        if (info != null && ComparatorUtils.equals(info.getTableKey(), tabledataKey)) {
            return true;
        }
        BIBusiPack[] packs = SingleCubeManager.getInstance().getGeneratringObject().getPacks();
        if (packs != null) {
            for (int i = 0; i < packs.length; i++) {
                BIAbstractBusiTable[] tables = packs[i].getBusiTablesByConnectionName(tabledataKey.getDbName());
                if (tables != null) {
                    for (int j = 0; j < tables.length; j++) {
                        if (tables[j].isNameInTable(tabledataKey.getTableName())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Index phase; does nothing unless generateSimpleCube finished. Bitmap indexes and
     * group_length.fcube are written only when isTableGenerating holds, but the table version and
     * SQL time are written either way. Any failure deletes the table's files, and release always
     * runs.
     */
    public void generateIndexes() {
        try {
            if (simpleCubeGenerated) {
                long current_without_sql = System.currentTimeMillis();
                if (isTableGenerating()) {
                    BILogManager.getInstance().info_table_index(tabledataKey, System.currentTimeMillis() - current_without_sql);
                    this.createBitIndexes();
                    writeGroupLength();
                }
                /**
                 * 所有字段索引写完时，再写表的版本号
                 */
                writeTableVersion();
                //写入表的生成时间
                writeSqlTime();
                BILogManager.getInstance().info_table_index(tabledataKey, System.currentTimeMillis() - current_without_sql);
            }
        } catch (Throwable throwable) {
            this.delete();
            FRContext.getLogger().error(throwable.getMessage(), throwable);
            System.out.println("生成：" + tabledataKey.getDbName() + "." + tabledataKey.getTableName() + " 失败");
            BILogManager.getInstance().error_table(tabledataKey, throwable.getClass().getName() + ":" + throwable.getMessage());
        } finally {
            release();
        }
    }

    @Override
    public void generateCube() {
        // Clears old files under path, then runs both phases on the calling thread; a read-phase
        // failure propagates as RuntimeException and deletes no files here.
        deleteFolder(new File(path));
        long t = System.currentTimeMillis();
        BILogManager.getInstance().info_table(tabledataKey, 0L, 0);
        generateSimpleCube();
        generateIndexes();
        System.out.println("生成：" + tabledataKey.toString() + "耗时：" + DateUtils.timeCostFrom(t));
    }

    @Override
    public Object call() throws Exception {
        // Runs only the read phase, for use in an executor. Failures are printed and logged, the
        // table's files are deleted and null is returned instead of an exception, so the caller
        // sees the failure only when generateIndexes finds no simple cube.
        try {
            long t = System.currentTimeMillis();
            BILogManager.getInstance().info_table_reading(tabledataKey, 0L, 0);
            generateSimpleCube();
            System.out.println("读取数据：" + tabledataKey.toString() + "耗时：" + DateUtils.timeCostFrom(t));
        } catch (Throwable e) {
            this.delete();
            e.printStackTrace();
            System.out.println("生成：" + tabledataKey.toString() + " 失败");
            BILogManager.getInstance().error_table(tabledataKey, e.getClass().getName() + ":" + e.getMessage());
        }
        return null;
    }

    private void writeGroupLength() {
        // Stores the distinct-value count of each column in column order, narrowed to int.
        List<Integer> lens = new ArrayList<Integer>();
        int CL = groupCounts.length;
        for (int i = 0; i < CL; i++) {
            lens.add((int) groupCounts[i]);
        }
        CubeFileUtils.writeValueListToFile(lens, new File(path, "group_length.fcube"));
    }

    private void writeTableVersion() {
        // Increments the shared version before writing it as both key and value, so each call
        // bumps the stored table version by one.
        File file = new File(path, "version_table.fcube");
        Map<String, String> newVersionMap = new HashMap<String, String>();
        version++;
        newVersionMap.put(String.valueOf(version), String.valueOf(version));
        IndexFileWriter.writeValueListToFile(newVersionMap, file);
    }

    private void writeSqlTime() {
        File file = new File(path, "time.fcube");
        ArrayList<String> timeList = new ArrayList<String>();
        timeList.add(String.valueOf(sqlTime));
        CubeFileUtils.writeValueListToFile(timeList, file);
    }

    private void writeCubeVersion() {
        // The cube format version is the fixed number 33, written as key and value in the same map
        // form as the table version.
        File file = new File(path, "version_cube.fcube");
        Map<String, String> newVersionMap = new HashMap<String, String>();
        newVersionMap.put(String.valueOf(33), String.valueOf(33));
        IndexFileWriter.writeValueListToFile(newVersionMap, file);
    }

    /**
     * 创建各个字段对应的简单索引。
     */
    protected long writeSimpleIndex(NIOWriter[] niowriters, long t) {
        // The data source reads every row into the writers and returns the row count; t is the
        // build start time, used for the logged duration.
        System.out.println("表: " + tabledataKey.toString() + "读取数据并生成简单索引：");
        // The -1 remains only if the source call throws, and then the exception escapes before
        // other.fcube is written.
        long rc = -1;
        try {
            try {
                rc = tabledataSrouce.writeSimpleIndex(niowriters, t, columns, this.databaseColumnLength);
                System.out.println("表: " + tabledataKey.toString() + "读取完成进度：" + 100 + "%");
                BILogManager.getInstance().info_table_reading(tabledataKey, System.currentTimeMillis() - t);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } finally {
            // Runs even on failure: each non-null writer is saved and then cleared, so partial
            // files are flushed and their resources freed.
            for (int i = 0; i < niowriters.length; i++) {
                if (null != niowriters[i]) {
                    niowriters[i].save();
                    niowriters[i].clear();
                }
            }
        }
        // other.fcube holds the row count as its single line.
        File file = new File(path, "other.fcube");
        List<String> strlist = new ArrayList<String>();
        strlist.add(String.valueOf(rc));
        CubeFileUtils.writeValueListToFile(strlist, file);
        return rc;
    }

    protected static void writeIndexLog(String progressTextRead, int currentRow, long totalRow, long t) {
        // Prints the percent done with two decimals and a remaining-time estimate that scales the
        // elapsed time linearly. Example: 262144 of 1,000,000 rows gives round(0.262144 × 10000) =
        // 2621, divided by 100 = 26.21%; if that took 10 s, the estimate is 10 / 262144 ×
        // 1,000,000 − 10 ≈ 28 s left.
        long timeCost = System.currentTimeMillis() - t;//系统运行到目前为止的时间
        System.out.println(progressTextRead + "：" + (Math.round(((float) currentRow / (float) totalRow) * PERCENT_ROW)) / (float) PERCENT_ROW_D
                + "% 预计还有" + DateUtils.miliisecondCostAsString((long) (((float) timeCost / currentRow) * totalRow) - timeCost) + "完成");//完成的百分比
    }

    private void createColumnIndexes(final int rowIndex, final int itemNum, final long totalRowCount) {
        // The thread count shrinks as the table grows: min(BLOCK_SIZE × processors / (rows + 1) +
        // 1, processors). With 8 processors and 1,000,000 rows, 4,194,304 / 1,000,001 = 4, plus 1
        // gives 5 threads; with 10,000,000 rows the quotient is 0, giving 1, so the columns are
        // indexed one at a time on this thread.
        int threadNum = Math.min(BLOCK_SIZE * BIBaseConstant.AVAILABLEPROCESSORS / (int) (totalRowCount + 1) + 1, BIBaseConstant.AVAILABLEPROCESSORS);
        if (threadNum > 1) {
            // 设置线程池
            ExecutorService executorService = Executors.newFixedThreadPool(threadNum);
            // Only usable columns get a task; each task writes only its own column's files and
            // groupCounts slot.
            List<Callable<Object>> callables = new ArrayList<Callable<Object>>();
            for (int i = 0; i < this.databaseColumnLength; i++) {
                if (this.columns[i].isUsable()) {
                    callables.add(new ColumnIndexTask(i));
                }
            }
            try {
                // invokeAll waits for every task; get then rethrows the failure of the first
                // failed task in list order, which deletes the table's files and aborts the build.
                for (Future<Object> future : executorService.invokeAll(callables)) {
                    future.get();
                }
            } catch (Exception e) {
                e.printStackTrace();
                executorService.shutdown();
                this.delete();
                throw new RuntimeException(e);
            } finally {
                executorService.shutdown();
            }
            System.out.println("表: " + tabledataKey.toString() + "完成：" + (itemNum == 0 ? 100 : this.databaseColumnLength / itemNum * 100) + "%");
        } else {
            // Sequential path: rowIndex offsets the column index and itemNum is the total used for
            // progress. From createAllIndexes with 4 columns, finishing column 1 prints (0 + 1 +
            // 1) / 4 × 100 = 50%.
            for (int i = 0; i < this.databaseColumnLength; i++) {
                if (this.columns[i].isUsable()) {
                    createIndex(rowIndex + i, totalRowCount);
                    System.out.println("表: " + tabledataKey.toString() + "完成：" + (int) ((float) (rowIndex + i + 1) / itemNum * 100) + "%");
                }
            }
        }
    }

    private void createAllIndexes(final long totalRowCount) {
        createColumnIndexes(0, this.databaseColumnLength, totalRowCount);
    }

    /**
     * 在读取完成后去分组生成BI索引
     */
    protected void createIndex(int k, long totalRowCount) {
        // Reopens the file that the read phase wrote for this column's type and builds its indexes
        // from it, clearing the reader afterwards; columns of other types get no index.
        BIDataColumn column = columns[k];
        if (column.getType() == 1) {
            BILogManager.getInstance().info_column(new BITableKey(tabledataKey.getDbName(), tabledataKey.getSchema(), tabledataKey.getTableName(), tabledataKey.getDBLink()), column.getFieldName(), 0L, 0);
            File stringFile = new File(path, "primary_" + column.getFieldName() + ".fcube");
            FixedStringReader reader = new FixedStringReader(stringFile, column.getColumnSize());
            createStringIndex(reader, k, column, totalRowCount);
            reader.clear();
        } else if (column.getType() == 0) {
            BILogManager.getInstance().info_column(new BITableKey(tabledataKey.getDbName(), tabledataKey.getSchema(), tabledataKey.getTableName(), tabledataKey.getDBLink()), column.getFieldName(), 0L, 0);
            File doubleFile = new File(path, "group_number_" + column.getFieldName() + ".fcube");
            DoubleNIOReader reader = new DoubleNIOReader(doubleFile);
            createDoubleIndex(reader, k, column, totalRowCount);
            reader.clear();
        } else if (column.getType() == 3) {
            BILogManager.getInstance().info_column(tabledataKey, column.getFieldName(), 0L, 0);
            long t1 = System.currentTimeMillis();
            DateRangeReader reader = new DateRangeReader(path, column.getFieldName(), totalRowCount, null);
            createDateColumnIndex(reader, k, column, totalRowCount);
            reader.clear();
            BILogManager.getInstance().info_column(tabledataKey, column.getFieldName(), System.currentTimeMillis() - t1);
        }
    }

    private Object getColumnValue(Object reader, Integer key, String parentKey, long rowNum) {
        // Reads one row's value through a reader matching the column's type and maps each type's
        // null marker to null: NaN for numbers, Long.MIN_VALUE for dates. A negative key or a null
        // reader gives null.
        if (key.intValue() >= 0 && reader != null) {
            BIDataColumn column = columns[key.intValue()];
            if (column.getType() == 1) {
                return ((FixedStringReader) reader).get(rowNum);
            } else if (column.getType() == 0) {
                Double v = ((DoubleNIOReader) reader).get(rowNum);
                return Double.isNaN(v) ? null : v;
            } else if (column.getType() == 3) {
                long r = ((DateRangeReader) reader).getRawLong(rowNum);
                return r == Long.MIN_VALUE ? null : new Date(r);
            }
            return null;
        } else {
            return null;
        }
    }

    public static String createColumnIndexPath(String path, int index) {
        // Path of the bitmap index file for a column; e.g. path "/c" and index 2 give "/c" +
        // separator + "gzip__2__index.index". Date indexes append their type digit to it.
        StringBuilder sb = new StringBuilder();
        sb.append(path).append(File.separator).append("gzip").append("__").append(index).append("__").append("index.index");
        return sb.toString();
    }

    public static String createColumnNullIndexPath(String path, int index) {
        // Same layout but ending in index.nindex; it holds a single bitmap of the rows whose value
        // is null.
        StringBuilder sb = new StringBuilder();
        sb.append(path).append(File.separator).append("gzip").append("__").append(index).append("__").append("index.nindex");
        return sb.toString();
    }

    /**
     * 删除文件夹
     */
    protected static void deleteFolder(File folder) {
        // Deletes every file under folder recursively but leaves the directories themselves; when
        // listFiles returns null (missing folder or I/O error) nothing happens.
        File[] fList = folder.listFiles();
        if (fList == null) {
            return;
        }
        for (int i = 0; i < fList.length; i++) {
            if (fList[i].isFile()) {
                fList[i].delete();
            } else if (fList[i].isDirectory()) {
                deleteFolder(fList[i]);
            }
        }
    }

    private void createStringIndex(FixedStringReader reader, int k, BIDataColumn column, long totalRowCount) {
        // Grouping pass: collects row numbers per distinct non-null string in a TreeMap ordered by
        // the string comparator, so the group ids assigned later follow ascending value order;
        // null rows go to a separate list.
        Map<String, IntList> columnGroups = new TreeMap<String, IntList>(BIBaseConstant.COMPARATOR.STRING.ASC_STRING_CC);
        long t = System.currentTimeMillis();
        long tc = t;
        IntList nullIL = new IntList();//空索引用另一种方式去存
        for (int i = 0; i < totalRowCount; i++) {
            String s = reader.get(i);
            if (s != null) {
                IntList list = columnGroups.get(s);
                if (null == list) {
                    list = new IntList();
                    columnGroups.put(s, list);
                }
                list.add(i);
            } else {
                nullIL.add(i);
            }
            // With LOG_ROW = 262143 this fires after rows 262144, 524288 and so on, and never on
            // tables smaller than that.
            if (((i + 1)& LOG_ROW) == 0) {
                writeIndexLog("[" + column.getTableName() + "." + column.getFieldName() + "]" + READ_PROGRESS_TEXT, i + 1, totalRowCount, t);
                BILogManager.getInstance().info_column(tabledataKey, column.getFieldName(), System.currentTimeMillis() - tc, Math.round(((float) (i + 1) / (float) totalRowCount) * PERCENT_ROT_SEVENTY));
            }
        }
        groupCounts[k] = columnGroups.size();
        // When every row has its own value, each group holds one row, so the IDGroupValueIndex
        // form is used instead of one large bitmap per value.
        boolean isIDGV = columnGroups.size() == totalRowCount;
        File file = new File(path, "group_" + column.getFieldName() + ".fcube");
        FixedStringWriter nwriter = new FixedStringWriter(file, column.getColumnSize());
        ByteArrayWriter writer = new ByteArrayWriter(createColumnIndexPath(path, k));
        ByteArrayWriter writerNullIndex = new ByteArrayWriter(createColumnNullIndexPath(path, k));
        Iterator<Map.Entry<String, IntList>> entries = columnGroups.entrySet().iterator();
        int i = 0;
        t = System.currentTimeMillis();
        // Writing pass: group id i is the entry's position in sorted order and is used as the
        // position in both the dictionary group_<field>.fcube and the index file, so entry i of
        // one matches entry i of the other.
        while (entries.hasNext()) {
            Map.Entry<String, IntList> entry = entries.next();
            nwriter.add(i, (String) entry.getKey());
            IntList il = entry.getValue();
            GroupValueIndex ngv = isIDGV ? new IDGroupValueIndex(il.toArray(), totalRowCount) : LargeGroupValueIndex.createLargeGroupValueIndex(totalRowCount, il.toArray());
            writer.add(i, ngv.getBytes());
            i++;
            if ((i & LOG_ROW) == 0) {
                writeIndexLog(WRITE_PROGRESS_TEXT, i, groupCounts[k], t);
                // E.g. halfway through the groups this reports round(0.5 × 30) + 70 = 85.
                BILogManager.getInstance().info_column(tabledataKey, column.getFieldName(), System.currentTimeMillis() - tc, Math.round(((float) i / (float) groupCounts[k]) * PERCENT_ROT_THIRTY) + PERCENT_ROT_SEVENTY);
            }
        }
        // The null bitmap is always written at position 0, even when no row is null.
        writerNullIndex.add(0L, LargeGroupValueIndex.createLargeGroupValueIndex(totalRowCount, nullIL.toArray()).getBytes());
        writerNullIndex.clear();
        nwriter.clear();
        writer.clear();
        // Written after the column's files are closed, using the value the table version will
        // take.
        writeIndexVersion(column.getFieldName());
        BILogManager.getInstance().info_column(tabledataKey, column.getFieldName(), System.currentTimeMillis() - tc);
    }

    private void createDoubleIndex(DoubleNIOReader reader, int k, BIDataColumn column, long totalRowCount) {
        // Same two passes as the string builder, for number columns: NaN marks a null value and
        // goes to the null bitmap, and the dictionary is written as doubles in ascending order.
        System.gc();
        Map<Double, IntList> columnGroups = new TreeMap<Double, IntList>(BIBaseConstant.COMPARATOR.COMPARABLE.ASC);
        IntList nullIL = new IntList();//空索引用另一种方式去存
        long t = System.currentTimeMillis(), tc = t;
        for (int i = 0; i < totalRowCount; i++) {
            double d = reader.get(i).doubleValue();
            if (!Double.isNaN(d)) {
                IntList list = columnGroups.get(d);
                if (null == list) {
                    list = new IntList();
                    columnGroups.put(d, list);
                }
                list.add(i);
            } else {
                nullIL.add(i);
            }
            if (((i + 1) & LOG_ROW) == 0) {
                writeIndexLog("[" + column.getTableName() + "." + column.getFieldName() + "]" + READ_PROGRESS_TEXT, i + 1, totalRowCount, t);
                BILogManager.getInstance().info_column(tabledataKey, column.getFieldName(), System.currentTimeMillis() - tc, Math.round(((float) (i + 1) / (float) totalRowCount) * PERCENT_ROT_SEVENTY));
            }
        }
        groupCounts[k] = columnGroups.size();
        boolean isIDGV = columnGroups.size() == totalRowCount;
        File file = new File(path, "group_" + column.getFieldName() + ".fcube");
        DoubleNIOWriter nwriter = new DoubleNIOWriter(file);
        ByteArrayWriter writer = new ByteArrayWriter(createColumnIndexPath(path, k));
        ByteArrayWriter writerNullIndex = new ByteArrayWriter(createColumnNullIndexPath(path, k));
        Iterator<Map.Entry<Double, IntList>> entries = columnGroups.entrySet().iterator();
        int i = 0;
        t = System.currentTimeMillis();
        while (entries.hasNext()) {
            Map.Entry<Double, IntList> entry = entries.next();
            nwriter.add(i, (Double) entry.getKey());
            IntList il = entry.getValue();
            GroupValueIndex ngv = isIDGV ? new IDGroupValueIndex(il.toArray(), totalRowCount) : LargeGroupValueIndex.createLargeGroupValueIndex(totalRowCount, il.toArray());
            writer.add(i, ngv.getBytes());
            i++;
            if ((i & LOG_ROW) == 0) {
                writeIndexLog(WRITE_PROGRESS_TEXT, i, groupCounts[k], t);
                BILogManager.getInstance().info_column(tabledataKey, column.getFieldName(), System.currentTimeMillis() - tc, Math.round(((float) i / (float) groupCounts[k]) * PERCENT_ROT_THIRTY) + PERCENT_ROT_SEVENTY);
            }
        }
        writerNullIndex.add(0L, LargeGroupValueIndex.createLargeGroupValueIndex(totalRowCount, nullIL.toArray()).getBytes());
        nwriter.clear();
        writer.clear();
        writerNullIndex.clear();
        writeIndexVersion(column.getFieldName());
        BILogManager.getInstance().info_column(tabledataKey, column.getFieldName(), System.currentTimeMillis() - tc);
    }

    protected void createDateColumnIndex(DateRangeReader reader, int k, BIDataColumn column, long totalRowCount) {
        // Builds five groupings from the date reader and writes each as its own index set, tagged
        // with type codes 1, 2, 3, 0 and 4. The counts are then written to
        // <field>group_length.fcube in type order 0 to 4, not in build order.
        List<Integer> lens = new ArrayList<Integer>();
        TreeMap yearMap = reader.groupByYear();
        createDateColumnIndexByType(k, column, yearMap, 1, totalRowCount);
        TreeMap quarterMap = reader.groupByQuarter();
        createDateColumnIndexByType(k, column, quarterMap, 2, totalRowCount);
        TreeMap monthMap = reader.groupByMonth();
        createDateColumnIndexByType(k, column, monthMap, 3, totalRowCount);
        TreeMap[] dateMap = reader.groupByDateParts();
        createDateColumnIndexByType(k, column, dateMap[0], 0, totalRowCount);
        createDateColumnIndexByType(k, column, dateMap[1], 4, totalRowCount);
        lens.add(dateMap[0].size());
        lens.add(yearMap.size());
        lens.add(quarterMap.size());
        lens.add(monthMap.size());
        lens.add(dateMap[1].size());

        CubeFileUtils.writeValueListToFile(lens, new File(path, column.getFieldName() + "group_length" + ".fcube"));
    }


    protected void createDateColumnIndexByType(int k, BIDataColumn column, TreeMap columnGroups, int type, long totalRowCount) {
        // Writes one date grouping: the map keys go to group_<field>.fcube<type> through an int
        // writer in TreeMap order, and each value, already a GroupValueIndex, goes to the column
        // index path with the type appended. No null index file is written for date groupings.
        System.gc();
        long t = System.currentTimeMillis();
        File file = new File(path, "group_" + column.getFieldName() + ".fcube" + type);
        IntNIOWriter nwriter = new IntNIOWriter(file);
        ByteArrayWriter writer = new ByteArrayWriter(createColumnIndexPath(path, k) + type);
        Iterator entries = columnGroups.entrySet().iterator();
        int i = 0;
        long tw = System.currentTimeMillis();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            nwriter.add(i, entry.getKey());
            GroupValueIndex ndgbi = (GroupValueIndex) entry.getValue();
            writer.add(i, ndgbi.getBytes());
            i++;
            if ((i & LOG_ROW) == 0) {
                writeIndexLog(WRITE_PROGRESS_TEXT, i, groupCounts[k], tw);
                BILogManager.getInstance().info_column(new BITableKey(tabledataKey.getDbName(), tabledataKey.getSchema(), tabledataKey.getTableName(), tabledataKey.getDBLink()), column.getFieldName(), System.currentTimeMillis() - t, Math.round(((float) i / (float) groupCounts[k]) * PERCENT_ROT_THIRTY) + PERCENT_ROT_SEVENTY);
            }
        }

        nwriter.clear();
        writer.clear();
        // The version file name joins field and type; e.g. field "d" and type 3 give
        // version_indexd3.fcube.
        writeIndexVersion(column.getFieldName() + type);
        BILogManager.getInstance().info_column(tabledataKey, column.getFieldName(), System.currentTimeMillis() - t);
    }

    protected void writeIndexVersion(String columnName) {
        // Writes version + 1 without changing version; because the indexes are built before
        // writeTableVersion runs, the index files and the table version agree. Example: with
        // version 4, each index file records 5 and the table version then becomes 5.
        File file = new File(path, "version_index" + columnName + ".fcube");
        List<Integer> newVersionMap = new ArrayList<Integer>();
        newVersionMap.add(version + 1);
        CubeFileUtils.writeValueListToFile(newVersionMap, file);
    }

    private void createBitIndexes() {
        System.out.println("表: " + tabledataKey.toString() + "生成并写入位图索引：");
        createAllIndexes(rowCount);
        System.out.println("表: " + tabledataKey.toString() + "位图索引生成完毕");
    }

    /**
     * Hook called after indexing and before deletion; it does nothing here.
     */
    public void release() {
    }


    protected String dealWithSqlCharSet(String sql, Connection connection) {
        // Re-decodes the SQL text: its bytes under the connection's new charset are read back as
        // the original charset. Nothing changes unless both names are non-blank; an unsupported
        // charset is logged and the text is returned unchanged.
        if (StringUtils.isNotBlank(connection.getOriginalCharsetName())
                && StringUtils.isNotBlank(connection.getNewCharsetName())) {
            try {
                sql = new String(sql.getBytes(connection.getNewCharsetName()), connection.getOriginalCharsetName());
            } catch (UnsupportedEncodingException e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
        }
        return sql;
    }

    protected String dealWithValueCharSet(String value, String originalCharSet, String newCharSet) {
        // Converts in the opposite direction for values: bytes under originalCharSet are read as
        // newCharSet; null passes through unchanged.
        if (value != null) {
            try {
                value = new String(value.getBytes(originalCharSet), newCharSet);
            } catch (UnsupportedEncodingException e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
        }
        return value;
    }

    public void delete() {
        // Used on failure paths: first calls release, then removes the table's files.
        release();
        deleteFileTree(new File(path));
    }

    private static void deleteFileTree(File file) {
        // Deletes files recursively; directories are walked but left in place.
        if (file.isDirectory()) {
            File[] list = file.listFiles();
            if (list == null) {
                return;
            }
            for (File list1 : list) {
                deleteFileTree(list1);
            }

        } else if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Index work for one column, run by the pool in createColumnIndexes; it reads the shared
     * rowCount, which the read phase has already set.
     */
    private class ColumnIndexTask implements Callable<Object> {
        private int k;

        private ColumnIndexTask(int k) {
            this.k = k;
        }

        @Override
        public Object call() throws Exception {
            try {
                createIndex(k, rowCount);
            } catch (Exception e) {
                e.printStackTrace();
                // Wrapping keeps the original as the cause, so Future.get in createColumnIndexes
                // reports it inside an ExecutionException.
                throw new Exception(e);
            }
            return null;
        }
    }

}
