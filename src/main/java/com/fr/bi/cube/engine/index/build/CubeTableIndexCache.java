/*
 * Manages the column indexes of one cube table on disk. It reads the table's row count, removed
 * rows, columns and version from .fcube files. It builds, when first needed, a per-column group
 * index (the distinct values, one row bitmap per value and a bitmap of null rows) and five date
 * split levels for date columns. It maps these bitmaps across relation paths onto the rows of
 * other tables. Readers are opened lazily into per-column arrays and LRU caches, which release()
 * empties together. Builds are serialized on the static LOCK and skipped while their version file
 * matches the table version.
 */
package com.fr.bi.cube.engine.index.build;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.util.write.ByteArrayWriter;
import com.fr.bi.cube.engine.util.write.FixedStringWriter;
import com.fr.bi.cube.engine.filecache.DateRangeReader;
import com.fr.bi.cube.engine.filecache.FixedStringReader;
import com.fr.bi.cube.engine.filecache.GroupValueIndexReader;
import com.fr.bi.cube.engine.BIEngineUtils;
import com.fr.bi.cube.engine.base.LRUWithKHashMap;
import com.fr.bi.cube.engine.base.ValueCreater;
import com.fr.bi.cube.engine.calculator.CalculatorTraversalAction;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.IntList;
import com.fr.bi.cube.engine.index.LargeGroupValueIndex;
import com.fr.bi.cube.engine.index.SingleRowTraversalAction;
import com.fr.bi.cube.engine.index.SmallGroupValueIndex;
import com.fr.bi.cube.engine.index.SortNIOReadDoubleList;
import com.fr.bi.cube.engine.index.SortNIOReadIntList;
import com.fr.bi.cube.engine.index.SortNIOReadLongList;
import com.fr.bi.cube.engine.index.SortNIOReadStringList;
import com.fr.bi.cube.engine.index.base.DirectTableConnection;
import com.fr.bi.cube.engine.index.collection.CubeCollectionGetter;
import com.fr.bi.cube.engine.index.collection.CubeTreeMap;
import com.fr.bi.cube.engine.index.collection.DateMapGenerator;
import com.fr.bi.cube.engine.index.collection.IntReadGroupMap;
import com.fr.bi.cube.engine.index.collection.LongReadGroupMap;
import com.fr.bi.cube.engine.index.collection.NumberReadGroupMap;
import com.fr.bi.cube.engine.index.collection.StringReadGroupMap;
import com.fr.bi.cube.engine.newio.read.DoubleNIOReader;
import com.fr.bi.cube.engine.newio.write.DoubleNIOWriter;
import com.fr.bi.cube.engine.newio.write.IntNIOWriter;
import com.fr.bi.cube.engine.newio.write.LongNIOWriter;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.cube.engine.store.ColumnIndexKey;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.store.DateColumnKey;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.data.BIAbstractFieldDefine;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.BITableField;
import com.fr.bi.data.BITableKey;
import com.fr.bi.exception.CubeGenerateException;
import com.fr.bi.log.BILogManager;
import com.fr.bi.report.data.filter.value.date.DateRange;
import com.fr.bi.report.data.group.NumberGroup;
import com.fr.bi.report.data.target.cal.BIFormulaCalculateTarget;
import com.fr.bi.report.data.target.filter.FormulaFilter;
import com.fr.general.DateUtils;
import com.fr.json.JSONObject;
import com.fr.script.Calculator;
import com.fr.stable.UtilEvalError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 基础索引管理
 * 包括行索引和列索引
 */
public class CubeTableIndexCache extends BaseTableIndex {
    /**
     * Capacity given to most of the LRU caches below; groupCache is created with 8 instead.
     */
    private static final int DEFAULT_CACHE_SIZE = 16;
    /**
     * Number of date split slots per date column, one for each file suffix 0 to 4 that
     * buildDateSplitIndex writes; it sizes each row of groupLengths.
     */
    private static final int GROUP_SLOTS = 5;
    /**
     * Progress mask for relation builds: (i + 1) & 0x1FFF is zero once every 8192 entries, for
     * example at entries 8192 and 16384.
     */
    private static final int BLOCK_MASK = 0x1FFF;
    /**
     * Used squared and then once as a divisor in logProgress, so the printed percentage keeps two
     * decimals.
     */
    private static final int PERCENT_SCALE = 100;
    /**
     * Bits per bitmap word in the bitmaps packed here; a row count of 100 leaves 100 % 64 = 36
     * rows for a final partial word.
     */
    private static final int WORD_BITS = 64;
    /**
     * Static, so index builds of every instance in the JVM run one at a time, not only those of
     * the same table.
     */
    public static final Object LOCK = new Object();
    private static final long serialVersionUID = -3167787999944421678L;
    /**
     * Folder holding this table's .fcube, group and index files; every build and every load
     * resolves its file names against it.
     */
    protected String dirPath;
    /**
     * Row-value readers for columns of type code 0, indexed by column position; null until
     * ensureColumnLoaded opens them and null again after release.
     */
    private DoubleNIOReader[] doubleReaders;
    /**
     * Row-value readers for type code 1 columns, read from the primary_<field>.fcube file; an
     * entry stays null while that file does not exist.
     */
    private FixedStringReader[] primaryReaders;
    /**
     * Readers of the group value file of type 1 columns; position n holds the value of group n,
     * matching position n of the column index file.
     */
    private SortNIOReadStringList[] stringLists;
    /**
     * Readers of the group value file of type 0 columns, in the same position-for-position layout
     * as the column index file.
     */
    private SortNIOReadDoubleList[] doubleLists;
    /**
     * Group value readers that ensureColumnLoaded opens in its final branch, only when it is
     * called with dateonly false.
     */
    private SortNIOReadLongList[] longLists;

    /**
     * One generator per date column, built over the five split levels; created together with the
     * entry of dateReaders at the same position.
     */
    private DateMapGenerator[] dateGenerators;
    /**
     * One reader per date column over its raw long values; it serves row values, the minimum and
     * maximum date and the raw-value grouping.
     */
    private DateRangeReader[] dateReaders;
    /**
     * Bitmaps keyed by group info, column and relations. Number groups and null bitmaps are also
     * stored as weak values under a key with no relations, so later calls for the same group can
     * reuse them whatever relations they ask for.
     */
    private LRUWithKHashMap<GroupRelationKey, GroupValueIndex> groupIndexCache = new LRUWithKHashMap<>(DEFAULT_CACHE_SIZE);
    private LRUWithKHashMap<Integer, GroupValueIndexReader> nullIndexCache = new LRUWithKHashMap<>(DEFAULT_CACHE_SIZE);
    private LRUWithKHashMap<TableIndexCacheKey, GroupValueIndex> rangeIndexCache = new LRUWithKHashMap<>(DEFAULT_CACHE_SIZE);
    /**
     * One bitmap per FormulaFilter, so repeating a filter reuses its bitmap instead of evaluating
     * the formula over every row again.
     */
    private LRUWithKHashMap<FormulaFilter, GroupValueIndex> formulaFilterCache = new LRUWithKHashMap<>(DEFAULT_CACHE_SIZE);
    /**
     * Whole-table maximum per column position, filled by getMaxValue; release does not clear it,
     * so a value lasts as long as this object.
     */
    private Map<Integer, Double> maxValues = new HashMap<>();
    /**
     * Whole-table minimum per column position, filled by getMinValue and kept across release just
     * like maxValues.
     */
    private Map<Integer, Double> minValues = new HashMap<>();
    /**
     * Column index readers keyed by column position, at most 8 columns at a time;
     * getCollectionGetter builds a missing index when it fills an entry.
     */
    private LRUWithKHashMap<Integer, Object> groupCache = new LRUWithKHashMap<>(8);
    /**
     * Row index readers and linked getters, keyed by strings built from the link folder in
     * ensureRowIndex and loadLinkedGetter.
     */
    private LRUWithKHashMap<String, Object> linkIndexCache = new LRUWithKHashMap<>(DEFAULT_CACHE_SIZE);
    /**
     * Cube folder of this table, computed on first use; transient, so after deserialization it is
     * computed again.
     */
    private transient String cachedPath;
    /**
     * Temporary folder of this table, computed on first use; link indexes are searched here before
     * the cube folder.
     */
    private transient String cachedAltPath;
    /**
     * For each date column, the group count of each of its five split slots; read once by
     * loadGroupLengths and then reused.
     */
    private int[][] groupLengths;
    //索引文件
    public static final String ROW_INDEX_FILE = "index.row";

    /**
     * Suffix shared by every column index file name; see columnIndexFileName.
     */
    public static final String INDEX_FILE = "index.index";
    public static final String NULL_INDEX_FILE = "index.nindex";
    /**
     * Per-instance lock, separate from the static LOCK; it serializes ensureColumnLoaded,
     * getNumberReader and ensureRowIndex on this object.
     */
    private Object linkLock = new Object();

    /**
     * Example: column 3 gives "column_3_index.index"; split slot files append the slot number, so
     * slot 2 of column 3 is "column_3_index.index2".
     */
    public static String columnIndexFileName(int i) {
        return "column_" + i + "_" + INDEX_FILE;
    }

    /**
     * Computed once from the database name, schema, table name and link of the table key.
     */
    private String getCachedPath() {
        if (cachedPath == null) {
            // Both this path and the temporary one depend only on the table key, so caching them
            // per instance is enough.
            cachedPath = CubeEngineUtils.getCubeTablePath(getTableKey().getDbName(), getTableKey().getSchema(), getTableKey().getTableName(), getTableKey().getDBLink());
        }
        return cachedPath;
    }

    /**
     * Computed once from the table key, like getCachedPath but through getTempTablePath.
     */
    private String getCachedAltPath() {
        if (cachedAltPath == null) {
            cachedAltPath = CubeEngineUtils.getTempTablePath(getTableKey().getDbName(), getTableKey().getSchema(), getTableKey().getTableName(), getTableKey().getDBLink());
        }
        return cachedAltPath;
    }


    /**
     * Uses the cube folder of this table as dirPath.
     */
    public CubeTableIndexCache(String dbName, String schema, String tableName, String showName, String dbLink) {
        this(CubeEngineUtils.getCubeTablePath(dbName, schema, tableName, dbLink), dbName, schema, tableName, showName, dbLink);
    }

    /**
     * 文件夹路径
     *
     * @return 获得表的路径
     */
    public String getDirPath() {
        return dirPath;
    }

    /**
     * loadValus must run before the arrays are created, because each array length is taken from
     * getColumn(); a table with no columns gets empty arrays.
     */
    public CubeTableIndexCache(String dirPath, String dbName, String schema, String tableName, String showName, String dbLink) {
        super(dbName, schema, tableName, showName, dbLink);
        this.dirPath = dirPath;
        // Loads the table metadata from the .fcube files before anything reads getColumn().
        loadValus();
        doubleReaders = new DoubleNIOReader[getColumn().length];
        primaryReaders = new FixedStringReader[getColumn().length];
        stringLists = new SortNIOReadStringList[getColumn().length];
        doubleLists = new SortNIOReadDoubleList[getColumn().length];
        dateReaders = new DateRangeReader[getColumn().length];
        dateGenerators = new DateMapGenerator[getColumn().length];
        longLists = new SortNIOReadLongList[getColumn().length];
    }


    /**
     * Reads, once per instance, the per-field group length file of each date (type 3) column; line
     * j gives the group count of split slot j, in the order buildDateSplitIndex writes. Non-date
     * columns and missing files leave zeros, and a file may hold at most GROUP_SLOTS lines.
     */
    public int[][] loadGroupLengths() {
        if (groupLengths == null) {
            groupLengths = new int[getColumn().length][GROUP_SLOTS];
            for (int i = 0; i < groupLengths.length; i++) {
                if (getColumn()[i].getType() == 3) {
                    // File name example: field "d" gives "dgroup_length.fcube", the same name
                    // buildDateSplitIndex writes.
                    List myList = BIBaseUtils.readFileByLines(new File(dirPath, getColumn()[i].getFieldName() + "group_length" + ".fcube"));
                    if (myList != null) {
                        int length = myList.size();
                        for (int j = 0; j < length; j++) {
                            // Each line must parse as an int; a bad line throws
                            // NumberFormatException to the caller.
                            groupLengths[i][j] = Integer.parseInt((String) myList.get(j));
                        }
                    }
                }
            }
        }
        return groupLengths;
    }

    /**
     * Reads group_length.fcube, where line j is the group count of column j as written by
     * writeGroupLengths; a missing file leaves every count at zero.
     */
    @Override
    protected void loadGroupCount() {
        List myList = BIBaseUtils.readFileByLines(new File(dirPath, "group_length" + ".fcube"));
        int[] groupCount = new int[getColumn().length];
        if (myList != null) {
            int length = myList.size();
            for (int j = 0; j < length; j++) {
                // Lines beyond the column count would overflow groupCount, so the file must not
                // list more columns than the table has.
                groupCount[j] = Integer.parseInt((String) myList.get(j));
            }
        }
        setGroupCount(groupCount);
    }

    /**
     * Maps a bitmap over this table's rows onto the rows of the table at the end of the relation
     * path. Null relations give null and an empty path returns the bitmap unchanged. A missing row
     * index or an empty remap gives an all-empty bitmap sized to the end table's row count, so
     * callers always get a bitmap for a non-null path.
     */
    private GroupValueIndex applyRelations(BITableRelation[] relations, GroupValueIndex index) {
        if (relations == null) {
            return null;
        }
        if (relations.length == 0) {
            return index;
        }
        // The last relation's foreign key names the end table, whose row count sizes every bitmap
        // returned below.
        BITableField foreignKey = relations[relations.length - 1].getForeignKey();
        GroupValueIndexReader row = ensureRowIndex(relations);
        if (row == null) {
            return LargeGroupValueIndex.createAllEmptyIndex(getTableSource().getTableIndex(foreignKey).getRowCount());
        }
        // remapIndex receives the end table's row count and the row index reader, whose entry for
        // each source row is a bitmap over the end table's rows.
        GroupValueIndex indices = CubeEngineUtils.remapIndex(index, getTableSource().getTableIndex(foreignKey).getRowCount(), row);
        if (indices == null) {
            indices = LargeGroupValueIndex.createAllEmptyIndex(getTableSource().getTableIndex(foreignKey).getRowCount());
        }
        return indices;
    }


    /**
     * 构建数字索引
     */

    private void buildNumberIndex(final int i) {
        // Groups the visible rows of a type 0 column by value and writes three files: the distinct
        // values in ascending order, one row bitmap per value at the same position, and one bitmap
        // of NaN rows. The whole build holds LOCK and is skipped when the column's version file
        // already matches the table version.
        synchronized (LOCK) {
            final BIDataColumn fld = getColumn()[i];
            // Checked inside the lock, so a caller that waited on LOCK while another thread built
            // this column returns without building it again.
            if (isIndexVersionCurrent(fld.getFieldName())) {
                return;
            }
            final BITableKey tableKey = getTableKey();
            final long rowCount = getRowCount();
            // Column index file of this column; loadColumnIndex reads it back with the group count
            // stored below.
            String path = IndexPathUtils.createColumnIndexPath(dirPath, i);
            File f = new File(dirPath, "group_number_" + fld.getFieldName() + ".fcube");
            final IntList nullValues = new IntList();
            // Reads the raw per-row doubles; NaN marks a missing value and sends the row to the
            // null bitmap.
            final DoubleNIOReader reader = new DoubleNIOReader(f);
            long logTime = System.currentTimeMillis();
            final long beginTime = logTime;
            System.out.println("开始生成字段:" + tableKey.toString() + "的索引");
            System.gc();
            // Ascending keys make group n the nth smallest value, and both output files are
            // written in this order so their positions line up.
            final Map<Double, IntList> groups = new TreeMap<Double, IntList>(BIBaseConstant.COMPARATOR.COMPARABLE.ASC);
            final long t = logTime;
            // Only rows set in allShowIndex are visited, so removed rows fall in no group and are
            // absent from the null bitmap too.
            allShowIndex.Traversal(new SingleRowTraversalAction() {

                @Override
                public void actionPerformed(int index) {
                    double value = reader.get(index);
                    if (!Double.isNaN(value)) {
                        IntList indexs = groups.get(value);
                        if (indexs == null) {
                            indexs = new IntList();
                            groups.put(value, indexs);
                        }
                        indexs.add(index);
                    } else {
                        nullValues.add(index);
                    }
                    // Every 262144 rows (mask 0x3ffff) progress is printed and logged; reading
                    // counts for the first 70 percent, so row 262144 of 1,000,000 logs round(70 ×
                    // 0.262) = 18.
                    if (((index + 1) & 0x3ffff) == 0) {
                        logProgress("[" + fld.getTableName() + "." + fld.getFieldName() + "]" + "读取并分组完成进度", index + 1, rowCount, beginTime);
                        BILogManager.getInstance().info_column(tableKey, fld.getFieldName(), System.currentTimeMillis() - t, Math.round(70F * ((index + 1) / (float) rowCount)));
                    }
                }
            });
            // The row reader is no longer needed once every visible row is grouped, so it is
            // cleared before the writers are opened.
            reader.clear();
            int groupCount = groups.size();
            // The count must be stored before writeGroupLengths, which writes every column's
            // current count into group_length.fcube.
            this.groupCount[i] = groupCount;
            writeGroupLengths();
            // Holds the distinct values as doubles; position n is the key of the bitmap at
            // position n of the index file.
            File groupValue = new File(dirPath, "group_" + fld.getFieldName() + ".fcube");
            DoubleNIOWriter groupWriter = new DoubleNIOWriter(groupValue);
            ByteArrayWriter writer = new ByteArrayWriter(path);
            ByteArrayWriter nullIndex = new ByteArrayWriter(IndexPathUtils.createColumnNullIndexPath(dirPath, i));
            Iterator<Map.Entry<Double, IntList>> itr = groups.entrySet().iterator();
            int line = 0;
            long logTime2 = System.currentTimeMillis();
            while (itr.hasNext()) {
                Map.Entry<Double, IntList> entry = itr.next();
                groupWriter.add(line, entry.getKey());
                // Each bitmap spans all rowCount rows, with bits set only at the rows collected
                // for this value.
                writer.add(line, LargeGroupValueIndex.createLargeGroupValueIndex(rowCount, entry.getValue().toArray()).getBytes());
                line++;
                if ((line & 0x3ffff) == 0) {
                    logProgress("写入索引完成进度", line, groupCount, logTime2);
                    BILogManager.getInstance().info_column(tableKey, fld.getFieldName(), System.currentTimeMillis() - t, Math.round(30F * (line / (float) groupCount)) + 70);
                }
            }
            // The null bitmap is the only entry, at position 0, which loadNullIndex reads back
            // with a group count of 1.
            nullIndex.add(0L, (LargeGroupValueIndex.createLargeGroupValueIndex(rowCount,
                    nullValues.toArray()).getBytes()));
            // Writers are cleared before the version is recorded, so the files are complete before
            // the column counts as current.
            groupWriter.clear();
            writer.clear();
            nullIndex.clear();
            BILogManager.getInstance().info_column(tableKey, fld.getFieldName(), System.currentTimeMillis() - t);
            // Written last, so a build that stops early leaves a stale or missing version and the
            // next caller builds the column again.
            writeVersionIndex(fld.getFieldName());
            logTime2 = System.currentTimeMillis() - logTime2;
            System.out.println("字段:" + tableKey.toString() + "索引生成完毕，耗时：" + DateUtils.miliisecondCostAsString(logTime2));
        }
    }


    /**
     * 根据值和base构建索引
     */
    private void buildStringIndex(final int i) {
        // Same steps as buildNumberIndex for a type 1 column: values come from the fixed-width
        // primary file, null values go to the null bitmap, and groups are ordered by ASC_STRING_CC
        // before being written as fixed-width strings of the column's size.
        synchronized (LOCK) {
            final BIDataColumn fld = getColumn()[i];
            if (isIndexVersionCurrent(fld.getFieldName())) {
                return;
            }
            final BITableKey tableKey = getTableKey();
            final long rowCount = getRowCount();
            String path = IndexPathUtils.createColumnIndexPath(dirPath, i);
            File p = new File(dirPath, "primary_" + fld.getFieldName() + ".fcube");
            // Each row's string is read at the column size, so the reader and the group writer
            // below must use the same width.
            final FixedStringReader primaryReader = new FixedStringReader(p, fld.getColumnSize());
            long logTime = System.currentTimeMillis();
            long beginTime = logTime;
            System.out.println("开始生成字段:" + tableKey.toString() + "的索引");
            System.gc();
            final IntList nullIndex = new IntList();
            // The comparator fixes the group order, so position n in the group value file and in
            // the index file refer to the same string.
            final Map<String, IntList> groups = new TreeMap<String, IntList>(BIBaseConstant.COMPARATOR.STRING.ASC_STRING_CC);
            final long t = logTime;
            allShowIndex.Traversal(new SingleRowTraversalAction() {

                @Override
                public void actionPerformed(int rowIndex) {
                    String value = primaryReader.get(rowIndex);
                    if (value != null) {
                        // This list collects the rows of the non-null value just read.
                        IntList nullGroupIndex = groups.get(value);
                        if (nullGroupIndex == null) {
                            nullGroupIndex = new IntList();
                            groups.put(value, nullGroupIndex);
                        }
                        nullGroupIndex.add(rowIndex);
                    } else {
                        nullIndex.add(rowIndex);
                    }
                    // Same progress rule as the number build: every 262144 rows, reading counted
                    // as the first 70 percent.
                    if (((rowIndex + 1) & 0x3ffff) == 0) {
                        logProgress("[" + fld.getTableName() + "." + fld.getFieldName() + "]" + "读取并分组完成进度", rowIndex + 1, rowCount, beginTime);
                        BILogManager.getInstance().info_column(tableKey, fld.getFieldName(), System.currentTimeMillis() - t, Math.round(70F * ((rowIndex + 1) / (float) rowCount)));
                    }
                }
            });
            // Cleared once grouping is done, before any output file is opened.
            primaryReader.clear();
            int groupCount = groups.size();
            this.groupCount[i] = groupCount;
            writeGroupLengths();
            File groupValue = new File(dirPath, "group_" + fld.getFieldName() + ".fcube");
            // Written with the column size, the width that SortNIOReadStringList later reads with.
            FixedStringWriter groupWriter = new FixedStringWriter(groupValue, fld.getColumnSize());
            ByteArrayWriter writer = new ByteArrayWriter(path);
            ByteArrayWriter nullIndexWriter = new ByteArrayWriter(IndexPathUtils.createColumnNullIndexPath(dirPath, i));
            Iterator<Map.Entry<String, IntList>> itr = groups.entrySet().iterator();
            int line = 0;
            logTime = System.currentTimeMillis();
            while (itr.hasNext()) {
                Map.Entry<String, IntList> entry = itr.next();
                groupWriter.add(line, entry.getKey());
                writer.add(line, LargeGroupValueIndex.createLargeGroupValueIndex(rowCount, entry.getValue().toArray()).getBytes());
                line++;
                // Writing counts as the last 30 percent, logged every 262144 groups.
                if ((line & 0x3ffff) == 0) {
                    logProgress("写入索引完成进度", line, groupCount, logTime);
                    BILogManager.getInstance().info_column(tableKey, fld.getFieldName(), System.currentTimeMillis() - t, Math.round(30F * (line / (float) groupCount)) + 70);
                }
            }
            // Null strings end up as the single bitmap at position 0 of the null index file.
            nullIndexWriter.add(0L, (LargeGroupValueIndex.createLargeGroupValueIndex(rowCount,
                    nullIndex.toArray()).getBytes()));
            groupWriter.clear();
            writer.clear();
            nullIndexWriter.clear();
            BILogManager.getInstance().info_column(tableKey, fld.getFieldName(), System.currentTimeMillis() - t);
            // Recorded only after all three writers are cleared, as in the number build.
            writeVersionIndex(fld.getFieldName());
            logTime = System.currentTimeMillis() - logTime;
            System.out.println("字段:" + tableKey.toString() + "索引生成完毕，耗时：" + DateUtils.miliisecondCostAsString(logTime));
        }
    }

    /**
     * 构建字段索引
     */
    private void buildDateIndex(int i) {
        // Groups a date column by raw long value through its DateRangeReader and writes the long
        // group values and their bitmaps. Unlike the number and string builds it writes no null
        // index file; getNullIndex serves null dates from the DateMapGenerator instead.
        synchronized (LOCK) {
            BIDataColumn fld = getColumn()[i];
            if (isIndexVersionCurrent(fld.getFieldName())) {
                return;
            }
            BITableKey tableKey = getTableKey();
            String path = IndexPathUtils.createColumnIndexPath(dirPath, i);
            long logTime = System.currentTimeMillis();
            System.out.println("开始生成字段:" + tableKey.toString() + "的索引");
            System.gc();
            // Opens dateReaders[i] and the generator if they are not open; dateonly true keeps the
            // final branch from opening a long group reader.
            ensureColumnLoaded(getColumn()[i], i, 0, true);
            // The grouping comes from the reader rather than a row traversal here, so this build
            // has no reading phase and its progress starts at 70.
            Map<Long, GroupValueIndex> groups = dateReaders[i].groupByRawValue();
            int groupCount = groups.size();
            this.groupCount[i] = groupCount;
            writeGroupLengths();
            File groupValue = new File(dirPath, "group_" + fld.getFieldName() + ".fcube");
            // Long keys in the map's iteration order; position n matches bitmap n written to the
            // index file.
            LongNIOWriter groupWriter = new LongNIOWriter(groupValue);
            ByteArrayWriter writer = new ByteArrayWriter(path);
            Iterator<Map.Entry<Long, GroupValueIndex>> itr = groups.entrySet().iterator();
            int line = 0;
            long t = System.currentTimeMillis();
            while (itr.hasNext()) {
                Map.Entry<Long, GroupValueIndex> entry = itr.next();
                groupWriter.add(line, entry.getKey());
                // The bitmaps come ready from the reader, unlike the other builds, which create
                // them from row lists.
                writer.add(line, entry.getValue().getBytes());
                line++;
                if ((line & 0x3ffff) == 0) {
                    logProgress("写入索引完成进度", line, groupCount, t);
                    BILogManager.getInstance().info_column(tableKey, fld.getFieldName(), System.currentTimeMillis() - logTime, Math.round(30F * (line / (float) groupCount)) + 70);
                }
            }
            groupWriter.clear();
            writer.clear();
            BILogManager.getInstance().info_column(tableKey, fld.getFieldName(), System.currentTimeMillis() - logTime);
            // Marks the raw-value index current; the split levels have version files of their own.
            writeVersionIndex(fld.getFieldName());
            t = System.currentTimeMillis() - t;
            System.out.println("字段:" + tableKey.toString() + "索引生成完毕，耗时：" + DateUtils.miliisecondCostAsString(t));

        }
    }

    /**
     * Writes the five date split levels of a column: the groupings from groupByYear,
     * groupByQuarter and groupByMonth go to suffixes 1, 2 and 3, and the two from groupByDateParts
     * to suffixes 0 and 4. It then writes the per-field group length file in slot order 0 to 4,
     * which loadGroupLengths reads back. The build holds LOCK throughout.
     */
    private void buildDateSplitIndex(int i) {
        synchronized (LOCK) {
            BIDataColumn fld = getColumn()[i];
            // Only the suffix 0 version file is checked; it stands for all five levels.
            if (isSplitVersionCurrent(fld.getFieldName())) {
                return;
            }
            long logTime = System.currentTimeMillis();
            BITableKey tableKey = getTableKey();
            System.out.println("开始生成字段:" + tableKey.toString() + "的索引");
            // A separate reader is opened here instead of dateReaders[i], given the row count and
            // removed rows.
            DateRangeReader reader = new DateRangeReader(dirPath, fld.getFieldName(), getRowCount(), getRemovedList());
            List groupCount = new ArrayList();
            TreeMap<Integer, GroupValueIndex> year = reader.groupByYear();
            writeDateSplit(i, fld, year, 1);
            TreeMap<Integer, GroupValueIndex> season = reader.groupByQuarter();
            writeDateSplit(i, fld, season, 2);
            TreeMap<Integer, GroupValueIndex> month = reader.groupByMonth();
            writeDateSplit(i, fld, month, 3);
            TreeMap<Integer, GroupValueIndex>[] weeks = reader.groupByDateParts();
            writeDateSplit(i, fld, weeks[0], 0);
            writeDateSplit(i, fld, weeks[1], 4);
            groupCount.add(weeks[0].size());
            groupCount.add(year.size());
            groupCount.add(season.size());
            groupCount.add(month.size());
            groupCount.add(weeks[1].size());
            // Example: field "d" gives "dgroup_length.fcube", one count per line.
            CubeFileUtils.writeValueListToFile(groupCount, new File(dirPath, fld.getFieldName() + "group_length" + ".fcube"));
            logTime = System.currentTimeMillis() - logTime;
            System.out.println("字段:" + tableKey.toString() + "索引生成完毕，耗时：" + DateUtils.miliisecondCostAsString(logTime));

        }
    }

    /**
     * Writes one split level k: the integer group keys in ascending TreeMap order to
     * group_<field>.fcube<k>, the matching bitmaps to the column index path with k appended, and
     * then a version file with k appended to the field name.
     */
    protected void writeDateSplit(int i, BIDataColumn fld, TreeMap<Integer, GroupValueIndex> groups, int k) {
        // A collection is requested before each level is written.
        System.gc();
        long t = System.currentTimeMillis();
        File groupValueLevel = new File(dirPath, "group_" + fld.getFieldName() + ".fcube" + k);
        IntNIOWriter groupWriter = new IntNIOWriter(groupValueLevel);
        ByteArrayWriter writer = new ByteArrayWriter(IndexPathUtils.createColumnIndexPath(dirPath, i) + k);
        Iterator<Map.Entry<Integer, GroupValueIndex>> itr = groups.entrySet().iterator();
        int line = 0;
        // Here rowCount holds the number of groups and serves only as the progress total.
        int rowCount = groups.size();
        long t1 = System.currentTimeMillis();
        while (itr.hasNext()) {
            Map.Entry<Integer, GroupValueIndex> entry = itr.next();
            groupWriter.add(line, entry.getKey());
            writer.add(line, entry.getValue().getBytes());
            line++;
            // Progress every 262144 groups, counted from 70 to 100 percent like the other builds.
            if ((line & 0x3ffff) == 0) {
                logProgress("写入索引完成进度", line, rowCount, t1);
                BILogManager.getInstance().info_column(getTableKey(), fld.getFieldName(), System.currentTimeMillis() - t, Math.round(30F * (line / (float) rowCount)) + 70);

            }
        }
        groupWriter.clear();
        writer.clear();
        // Example: field "d" with k 0 gives version_indexd0.fcube, the file isSplitVersionCurrent
        // reads.
        writeVersionIndex(fld.getFieldName() + k);
        BILogManager.getInstance().info_column(getTableKey(), fld.getFieldName(), System.currentTimeMillis() - t);

    }


    /**
     * Maps every group bitmap of a column onto the rows of the table at the end of the relation
     * path and writes them, in group order, to column_<i>_index.index under linkedIndexPath,
     * followed by a version marker and the relation version. It returns without writing when the
     * row index for the path is missing or the column's own index cannot be loaded.
     */
    @Override
    public void createInUseLinkedIndexMap(TableIndexProvider tableSource, ColumnFieldKey fieldKey, File linkedIndexPath, long rowCount) {

        //写入关联字段的索引到目标表关联字段的索引中
        BITableRelation[] relations = fieldKey.getRelations();
        // Stored at the end so isRelationVersionCurrent can later tell whether the relation path
        // has changed since this file was written.
        int version = CubeEngineUtils.getRelationVersion(tableSource, relations);
        BITableKey otherTableKey = relations[relations.length - 1].getForeignKey().createKey();
        // The linked folder is created first, before the writer below opens its file inside it.
        if (!linkedIndexPath.exists()) {
            linkedIndexPath.mkdirs();
        }
        int columnIndex = getColumnIndex(fieldKey.getFieldName());
        long logTime = System.currentTimeMillis();
        // Row index of this table for the path; without it there is nothing to remap through.
        GroupValueIndexReader rowReader = ensureRowIndex(relations);
        if (rowReader == null) {
            return;
        }
        System.out.println("开始生成字段:" + fieldKey.toString() + "至表：" + otherTableKey.getDbName() + "." + otherTableKey.getSchema() + "." + otherTableKey.getTableName() + "关联索引");
        BILogManager.getInstance().info_relation(fieldKey, 0, 0);
        // Called for its side effect: it builds the column's own group index when it is not cached
        // and its version is stale, so the load below finds a current file.
        getCollectionGetter(new ColumnIndexKey(columnIndex));
        // Null here means the column index version is stale even after the call above.
        GroupValueIndexReader reader = (GroupValueIndexReader) getGroupIndexObject(columnIndex);
        if (reader == null || rowReader == null) {
            logTime = System.currentTimeMillis() - logTime;
            System.out.println("字段:" + fieldKey.toString() + "至表：" + otherTableKey.getDbName() + "." + otherTableKey.getSchema() + "." + otherTableKey.getTableName() + "关联无法生成或不需要生成");
            BILogManager.getInstance().info_relation(fieldKey, logTime);
            return;
        }
        File newIndex = new File(linkedIndexPath, columnIndexFileName(columnIndex));
        ByteArrayWriter writer = new ByteArrayWriter(newIndex.getAbsolutePath());
        // Group count of the column; one linked bitmap is written per group, at the same position.
        int total = reader.getCacheSize();
        // End table row count, used by remapIndex to size each linked bitmap.
        long otherTableRowCount = tableSource.getTableIndex(relations[relations.length - 1].getForeignKey().createKey()).getRowCount();
        for (int i = 0, length = total; i < length; i++) {
            //关联的行索引与字段的索引交叉对比确定哪些有数据，哪些为空
            GroupValueIndex index = CubeEngineUtils.remapIndex(reader.get(i), otherTableRowCount, rowReader);

            // Groups with no linked rows get an all-empty bitmap sized by rowCount, so every group
            // position is still written.
            if (index == null) {
                index = LargeGroupValueIndex.createAllEmptyIndex(rowCount);
            }
            writer.add(i, index.getBytes());
            // Progress every 8192 groups, from 0 to 100 percent of the group count.
            if (((i + 1) & BLOCK_MASK) == 0) {
                logProgress("关联" + fieldKey.toString(), i + 1, total, logTime);
                BILogManager.getInstance().info_relation(fieldKey, System.currentTimeMillis() - logTime, Math.round(100F * ((i + 1) / (float) total)));
            }
        }
        writer.clear();
        reader.clear();
        //写版本
        writeIndexVersionMarker(fieldKey.getFieldName(), linkedIndexPath);
        writeRelationVersion(fieldKey.getFieldName(), linkedIndexPath, version);
        logTime = System.currentTimeMillis() - logTime;
        System.out.println("字段:" + fieldKey.toString() + "至表：" + otherTableKey.getDbName() + "." + otherTableKey.getSchema() + "." + otherTableKey.getTableName() + "关联索引生成完毕，耗时：" + DateUtils.miliisecondCostAsString(logTime));
        BILogManager.getInstance().info_relation(fieldKey, logTime);
    }

    /**
     * Date version of createInUseLinkedIndexMap for one split slot: it takes the slot's map from
     * the column's DateMapGenerator, maps each group bitmap onto the end table, and writes them in
     * map order to the column index file name with the slot number appended. Version files with
     * the same slot suffix follow.
     */
    private void writeLinkedDateIndex(TableIndexProvider tableSource, ColumnFieldKey fieldKey, File linkedIndexPath, long rowCount, int groupDateType) {
        //写入关联字段的索引到目标表关联字段的索引中
        BITableRelation[] relations = fieldKey.getRelations();
        int version = CubeEngineUtils.getRelationVersion(tableSource, relations);
        BITableKey otherTableKey = relations[relations.length - 1].getForeignKey().createKey();
        if (!linkedIndexPath.exists()) {
            linkedIndexPath.mkdirs();
        }
        int columnIndex = getColumnIndex(fieldKey.getFieldName());
        BIDataColumn fld = getColumn()[columnIndex];
        long logTime = System.currentTimeMillis();
        GroupValueIndexReader rowReader = ensureRowIndex(relations);
        if (rowReader == null) {
            return;
        }
        System.out.println("开始生成字段:" + fieldKey.toString() + groupDateType + "至表：" + otherTableKey.getDbName() + "." + otherTableKey.getSchema() + "." + otherTableKey.getTableName() + "关联索引");
        BILogManager.getInstance().info_relation(fieldKey, 0, 0);
        // groupDateType is also the file suffix, so loadSplitIndexFromDirs with the same number
        // finds this file.
        File newIndex = new File(linkedIndexPath, columnIndexFileName(columnIndex) + groupDateType);
        ByteArrayWriter writer = new ByteArrayWriter(newIndex.getAbsolutePath());
        // Opens the date reader and generator, building on the split files that
        // buildDateSplitIndex wrote.
        ensureColumnLoaded(fld, columnIndex, 0, true);
        // The map of the requested slot; its keys are not written here, only the bitmaps, since
        // the linked generator reuses the column's own keys.
        IntReadGroupMap map = dateGenerators[columnIndex].getMapByType(groupDateType);
        Set<Map.Entry<Integer, GroupValueIndex>> set = map.entrySet();
        Iterator<Map.Entry<Integer, GroupValueIndex>> itr = set.iterator();
        int total = map.size();
        long otherTableRowCount = tableSource.getTableIndex(relations[relations.length - 1].getForeignKey().createKey()).getRowCount();
        int i = 0;
        while (itr.hasNext()) {
            Map.Entry<Integer, GroupValueIndex> entry = itr.next();
            GroupValueIndex index = CubeEngineUtils.remapIndex(entry.getValue(), otherTableRowCount, rowReader);

            if (index == null) {
                // Empty groups still take their position, sized by rowCount, so positions keep
                // matching the keys.
                index = LargeGroupValueIndex.createAllEmptyIndex(rowCount);
            }
            // i counts entries, so file positions follow the map's iteration order.
            writer.add(i, index.getBytes());
            if (((i + 1) & BLOCK_MASK) == 0) {
                logProgress("关联" + fieldKey.toString(), i + 1, total, logTime);
                BILogManager.getInstance().info_relation(fieldKey, System.currentTimeMillis() - logTime, Math.round(100F * ((i + 1) / (float) total)));
            }
            i++;
        }
        writer.clear();
        //写版本
        writeSplitVersionMarker(fieldKey.getFieldName(), linkedIndexPath, groupDateType);
        writeSplitRelationVersion(fieldKey.getFieldName(), linkedIndexPath, version, groupDateType);
        logTime = System.currentTimeMillis() - logTime;
        System.out.println("字段:" + fieldKey.toString() + groupDateType + "至表：" + otherTableKey.getDbName() + "." + otherTableKey.getSchema() + "." + otherTableKey.getTableName() + "关联索引生成完毕，耗时：" + DateUtils.miliisecondCostAsString(logTime));
        BILogManager.getInstance().info_relation(fieldKey, logTime);
    }

    private static String relationsToString(BITableRelation[] relations) {
        StringBuffer relationname = new StringBuffer();
        for (int i = 0, length = relations.length; i < length; i++) {
            relationname.append(relations[i].toString());
            if (i != length) {
                relationname.append("-");
            }
        }
        return relationname.toString();
    }

    /**
     * Prints percent done with two decimals and an estimate of the time left, taken as elapsed / i
     * × total − elapsed. Example: 262144 of 1,000,000 after 10 s gives round(0.262144 × 10000) /
     * 100 = 26.21% and 38.1 − 10 = about 28.1 s left. Every caller passes i of at least 1.
     */
    private static void logProgress(String prefix, int i, long total, long t) {
        long logTime = System.currentTimeMillis() - t;
        System.out.println(prefix + "：" + Math.round((i / (float) total) * (PERCENT_SCALE * PERCENT_SCALE)) / (float) PERCENT_SCALE
                + "% " + "预计还有"
                + DateUtils.miliisecondCostAsString((long) (logTime / ((float) i) * total) - logTime)
                + "完成");
    }

    /**
     * Records the current table version as the only line of version_index<field>.fcube;
     * isIndexVersionCurrent compares against it.
     */
    private void writeVersionIndex(String fieldName) {
        File versionF = new File(dirPath, "version_index" + fieldName + ".fcube");
        List cacheList = new ArrayList();
        cacheList.add(getTableVersion());
        CubeFileUtils.writeValueListToFile(cacheList, versionF);

    }

    /**
     * True only when the file's first line parses to an int equal to the table version; an empty
     * file or a parse failure counts as stale, which makes callers build the index again.
     */
    private boolean isIndexVersionCurrent(String fieldName) {
        List versionList = BIBaseUtils.readFileByLines(new File(dirPath, "version_index" + fieldName + ".fcube"));
        if (!versionList.isEmpty()) {
            try {
                return Integer.parseInt((String) versionList.get(0)) == getTableVersion();
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Same check on the suffix 0 split version file, which buildDateSplitIndex treats as the
     * version of all five split levels.
     */
    private boolean isSplitVersionCurrent(String fieldName) {
        List versionList = BIBaseUtils.readFileByLines(new File(dirPath, "version_index" + fieldName + 0 + ".fcube"));
        if (!versionList.isEmpty()) {
            try {
                return Integer.parseInt((String) versionList.get(0)) == getTableVersion();
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Writes a fixed marker value, not the table version, into version_index<field>.fcube of the
     * linked folder, creating the folder when needed.
     */
    private void writeIndexVersionMarker(String fieldName, File linkedIndexPath) {
        if (!linkedIndexPath.exists()) {
            linkedIndexPath.mkdirs();
        }
        File versionF = new File(linkedIndexPath, "version_index" + fieldName + ".fcube");
        List cacheList = new ArrayList();
        cacheList.add(String.valueOf(32));
        CubeFileUtils.writeValueListToFile(cacheList, versionF);
    }

    /**
     * Slot form of writeIndexVersionMarker; the slot number follows ".fcube", so field "d" with
     * slot 1 gives version_indexd.fcube1.
     */
    private void writeSplitVersionMarker(String fieldName, File linkedIndexPath, int k) {
        if (!linkedIndexPath.exists()) {
            linkedIndexPath.mkdirs();
        }
        File versionF = new File(linkedIndexPath, "version_index" + fieldName + ".fcube" + k);
        List cacheList = new ArrayList();
        cacheList.add(String.valueOf(32));
        CubeFileUtils.writeValueListToFile(cacheList, versionF);
    }

    /**
     * Compares the stored relation version with the one computed from the current relations; a
     * mismatch, an empty file or a parse failure means the linked index must be written again.
     */
    private boolean isRelationVersionCurrent(String fieldName, File linkedIndexPath, int relationVersion) {
        List versionList = BIBaseUtils.readFileByLines(new File(linkedIndexPath, "version_relation" + fieldName + ".fcube"));
        if (!versionList.isEmpty()) {
            try {
                return Integer.parseInt((String) versionList.get(0)) == relationVersion;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Slot form of isRelationVersionCurrent, reading version_relation<field>.fcube<k>.
     */
    private boolean isSplitRelationVersionCurrent(String fieldName, File linkedIndexPath, int relationVersion, int k) {
        List versionList = BIBaseUtils.readFileByLines(new File(linkedIndexPath, "version_relation" + fieldName + ".fcube" + k));
        if (!versionList.isEmpty()) {
            try {
                return Integer.parseInt((String) versionList.get(0)) == relationVersion;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Stores the relation version that isRelationVersionCurrent checks, creating the folder when
     * needed.
     */
    private void writeRelationVersion(String fieldName, File linkedIndexPath, int relationVersion) {
        if (!linkedIndexPath.exists()) {
            linkedIndexPath.mkdirs();
        }
        File versionF = new File(linkedIndexPath, "version_relation" + fieldName + ".fcube");
        List cacheList = new ArrayList();
        cacheList.add(String.valueOf(relationVersion));
        CubeFileUtils.writeValueListToFile(cacheList, versionF);
    }

    /**
     * Slot form of writeRelationVersion; the file name ends with the slot number after ".fcube".
     */
    private void writeSplitRelationVersion(String fieldName, File linkedIndexPath, int relationVersion, int k) {
        if (!linkedIndexPath.exists()) {
            linkedIndexPath.mkdirs();
        }
        File versionF = new File(linkedIndexPath, "version_relation" + fieldName + ".fcube" + k);
        List cacheList = new ArrayList();
        cacheList.add(String.valueOf(relationVersion));
        CubeFileUtils.writeValueListToFile(cacheList, versionF);
    }

    /**
     * Returns the cached reader of index.row for a relation path, looking in the temporary table
     * folder first and then in the cube folder. It gives null when neither file exists, which
     * applyRelations, createInUseLinkedIndexMap and writeLinkedDateIndex treat as a missing link.
     */
    @Override
    public GroupValueIndexReader ensureRowIndex(final BITableRelation[] relations) {
        synchronized (linkLock) {
            // The cache key is built from the temporary folder alone, so the file found in either
            // place is stored under one entry.
            final String flag = LinkIndexGenerator.createLinkIndexName(getCachedAltPath(), relations) + ROW_INDEX_FILE;
            final String altIndexPath = LinkIndexGenerator.createLinkIndexName(getCachedAltPath(), relations);
            final String indexPath = LinkIndexGenerator.createLinkIndexName(getCachedPath(), relations);
            return ((GroupValueIndexReader) linkIndexCache.get(flag, new ValueCreater<Object>() {
                @Override
                public Object createNewObject() {
                    File index = new File(altIndexPath, ROW_INDEX_FILE);
                    if (!index.exists()) {
                        index = new File(indexPath, ROW_INDEX_FILE);
                    }
                    if (!index.exists()) {
                        System.out.println("关联已修改，需要重新生成数据");
                        return null;
                    }
                    // The group count is this table's row count: the file holds one bitmap per row
                    // of this table.
                    return new GroupValueIndexReader(index.getAbsolutePath(), getRowCount());
                }
            }));
        }
    }


    /**
     * Builds index.row for a path of two or more relations by chaining two row indexes: this
     * table's index for every relation but the last, then the index of the last relation's
     * primary-key table for that relation alone. For each visible row, the bitmap over
     * intermediate rows is remapped to a bitmap over the end table's rows and written at the row's
     * position, followed by version files.
     */
    @Override
    public void createIDLinkedIndexMap(ColumnFieldKey fieldKey, File linkedTableDir, final int version, final TableIndexProvider provider) {
        //写入目标表的ID索引
        BITableRelation[] relations = fieldKey.getRelations();
        // Paths of zero or one relation write nothing here.
        if (relations.length < 2) {
            return;
        }
        BITableKey endTableKey = relations[relations.length - 1].getForeignKey().createKey();
        System.out.println("开始生成表:" + getTableKey().getDbName() + "." + getTableKey().getSchema() + "." + getTableKey().getTableName() + "至表：" + endTableKey.getDbName() + "."
                + endTableKey.getSchema() + "." + endTableKey.getTableName() + "关联索引");
        BILogManager.getInstance().info_relation(fieldKey, 0, 0);
        final long beginTime = System.currentTimeMillis();
        File newIndex = new File(linkedTableDir, "index.row");
        final ByteArrayWriter indexWriter = new ByteArrayWriter(newIndex.getAbsolutePath());
        BITableRelation[] firstPart = new BITableRelation[relations.length - 1];
        // Example: with three relations, firstPart holds the first two and the third is resolved
        // through the table of its primary key.
        System.arraycopy(relations, 0, firstPart, 0, firstPart.length);
        final GroupValueIndexReader rowIndex = ensureRowIndex(firstPart);
        // The cast requires the provider to hold a CubeTableIndexCache for that table.
        final GroupValueIndexReader endIndex = ((CubeTableIndexCache) provider.getTableIndex(relations[relations.length - 1].getPrimaryKey().createKey()))
                .ensureRowIndex(new BITableRelation[]{relations[relations.length - 1]});
        final long totalNumber = getRowCount();
        final long endRow = provider.getTableIndex(endTableKey).getRowCount();
        final String message = "基础关联" + fieldKey.toString() + "至表：" + endTableKey.getDbName() + "." + endTableKey.getSchema() + "." + endTableKey.getTableName();
        allShowIndex.Traversal(new SingleRowTraversalAction() {

            @Override
            public void actionPerformed(int index) {
                // rowIndex.get(index) is the set of intermediate rows linked to this row; endIndex
                // carries each of them on to the end table.
                GroupValueIndex index2 = CubeEngineUtils.remapIndex(rowIndex.get(index), endRow, endIndex);
                if (index2 == null) {
                    // Rows with no linked end row get an all-empty bitmap sized to the end table.
                    index2 = LargeGroupValueIndex.createAllEmptyIndex(endRow);
                }
                // Removed rows are not visited, so nothing is written at their positions.
                indexWriter.add(index, index2.getBytes());
                if (((index + 1) & BLOCK_MASK) == 0) {
                    logProgress(message, index + 1, totalNumber, beginTime);
                    BILogManager.getInstance().info_relation(fieldKey, System.currentTimeMillis() - beginTime, Math.round(100F * ((index + 1) / (float) totalNumber)));
                }
            }
        });
        indexWriter.clear();

        //写版本
        writeIndexVersionMarker("index.row", linkedTableDir);
        // Stores the version passed in by the caller rather than one computed here.
        writeRelationVersion("index.row", linkedTableDir, version);
        long d = System.currentTimeMillis() - beginTime;
        System.out.println("表:" + getTableKey().getDbName() + "." + getTableKey().getSchema() + "." + getTableKey().getTableName() + "至表：" + endTableKey.getDbName() + "."
                + endTableKey.getSchema() + "." + endTableKey.getTableName() + "关联索引生成完毕，耗时：" + DateUtils.miliisecondCostAsString(d));
        BILogManager.getInstance().info_relation(fieldKey, d);

    }

    /**
     * 行关联
     */
    @Override
    public void createRowLinkedIndexMap(ColumnFieldKey fieldKey, File linkedTableDir, final DirectTableConnection connection, int relationVersion) {
        // Builds index.row from the values of one column: for each visible row, the row's value is
        // looked up in the end table's value-to-bitmap getter from the connection, and the bitmap
        // of matching end rows is written at the row's position. Values with no match get an
        // all-empty bitmap of the connection's final row length.
        BITableRelation[] relations = fieldKey.getRelations();
        BITableKey endTableKey = relations[relations.length - 1].getForeignKey().createKey();
        System.out.println("开始生成表:" + getTableKey().getDbName() + "." + getTableKey().getSchema() + "." + getTableKey().getTableName() + "至表："
                + endTableKey.getDbName() + "." + endTableKey.getSchema() + "." + endTableKey.getTableName() + "关联索引");
        BILogManager.getInstance().info_relation(fieldKey, 0, 0);
        final int columnIndex = getColumnIndex(fieldKey.getFieldName());
        long beginTime = System.currentTimeMillis();
        // Builds this column's own group index when needed; a null getter on either side stops the
        // build with a CubeGenerateException.
        CubeCollectionGetter localGetter = getCollectionGetter(new ColumnIndexKey(columnIndex));
        final CubeCollectionGetter endGetter = connection.getEndIDCubeColllectionGetter();
        if (localGetter == null || endGetter == null) {
            throw new CubeGenerateException("表:" + getTableKey().getDbName() + "." + getTableKey().getSchema() + "." + getTableKey().getTableName() + "关联未正确生成，因为:未正确生成字段" + fieldKey.getFieldName() + "的索引");
        }
        File newIndex = new File(linkedTableDir, "index.row");
        // A failure to create the file is only printed; the writer below is still opened on the
        // same path.
        if (!newIndex.exists()) {
            try {
                newIndex.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final ByteArrayWriter writer = new ByteArrayWriter(newIndex.getAbsolutePath());
        final long rowNumber = getRowCount();
        final long targetNumber = connection.getFinalRowLength();
        final String message = "底层关联" + fieldKey.toString() + "至表：" + endTableKey.getDbName() + "." + endTableKey.getSchema() + "." + endTableKey.getTableName();
        allShowIndex.Traversal(new SingleRowTraversalAction() {

            @Override
            public void actionPerformed(int index) {
                // A one-element key in the getter's own key format; get returns one result per
                // key, and the first is this row's match.
                Object[] values = endGetter.createKey(1);
                // getRow gives the raw value, so a date column supplies a Long rather than a Date.
                values[0] = getRow(columnIndex, index);
                GroupValueIndex i = (GroupValueIndex) endGetter.get(values)[0];
                if (i == null) {
                    i = LargeGroupValueIndex.createAllEmptyIndex(targetNumber);
                }
                writer.add(index, i.getBytes());
                if (((index + 1) & BLOCK_MASK) == 0) {
                    logProgress(message, index + 1, rowNumber, beginTime);
                    BILogManager.getInstance().info_relation(fieldKey, System.currentTimeMillis() - beginTime, Math.round(100F * ((index + 1) / (float) rowNumber)));
                }
            }
        });
        writer.clear();
        //写版本
        writeIndexVersionMarker("index.row", linkedTableDir);
        // Version files are written only after the writer is cleared, so a build that stops early
        // stays stale.
        writeRelationVersion("index.row", linkedTableDir, relationVersion);
        long d = System.currentTimeMillis() - beginTime;
        System.out.println("表:" + getTableKey().getDbName() + "." + getTableKey().getSchema() + "." + getTableKey().getTableName() + "至表：" + endTableKey.getDbName() + "." + endTableKey.getSchema() + "." + endTableKey.getTableName() + "关联索引生成完毕，耗时：" + DateUtils.miliisecondCostAsString(d));
        BILogManager.getInstance().info_relation(fieldKey, d);

    }


    /**
     * Null when the column's index version is stale, which is how getCollectionGetter decides to
     * build; otherwise a reader over the column index file with one entry per group.
     */
    private GroupValueIndexReader loadColumnIndex(int i) {
        if (!isIndexVersionCurrent(getColumn()[i].getFieldName())) {
            return null;
        }
        String index = IndexPathUtils.createColumnIndexPath(dirPath, i);
        return new GroupValueIndexReader(index, getGroupCount(i));
    }

    /**
     * Looks for column_<i>_index.index in index first, then in altIndexPath; null when neither
     * folder has it.
     */
    private GroupValueIndexReader loadIndexFromDirs(File index, File altIndexPath, int columnIndex) {
        File realIndex = new File(index, columnIndexFileName(columnIndex));
        if (!realIndex.exists()) {
            realIndex = new File(altIndexPath, columnIndexFileName(columnIndex));
        }
        if (!realIndex.exists()) {
            return null;
        }
        return new GroupValueIndexReader(realIndex.getAbsolutePath(), getGroupCount(columnIndex));
    }

    /**
     * Split slot form of loadIndexFromDirs: the file name gets k appended and the group count
     * comes from slot k of loadGroupLengths.
     */
    private GroupValueIndexReader loadSplitIndexFromDirs(File index, File altIndexPath, int columnIndex, int k) {
        File realIndex = new File(index, columnIndexFileName(columnIndex) + k);
        if (!realIndex.exists()) {
            realIndex = new File(altIndexPath, columnIndexFileName(columnIndex) + k);
        }
        if (!realIndex.exists()) {
            return null;
        }
        return new GroupValueIndexReader(realIndex.getAbsolutePath(), loadGroupLengths()[columnIndex][k]);
    }

    private Object getGroupIndexObject(int i) {
        return loadColumnIndex(i);
    }

    /**
     * The null index file holds one bitmap at position 0, hence a group count of 1.
     */
    private GroupValueIndexReader loadNullIndex(int i) {
        String index = IndexPathUtils.createColumnNullIndexPath(dirPath, i);
        return new GroupValueIndexReader(index, 1L);
    }

    /**
     * Opens the readers of one column the first time they are needed, chosen by type code: 0 opens
     * the row and group value readers, 1 the group value reader and the row reader when its file
     * exists, 3 the date reader and a DateMapGenerator over the five split levels. The final
     * branch runs whenever none before it did, including for an already open column, unless
     * dateonly is true. On any exception every reader is released and the call is tried again.
     */
    private void ensureColumnLoaded(BIDataColumn column, int index, int loaded, boolean dateonly) {
        synchronized (linkLock) {
            // loaded counts attempts: a failure at 0 retries with 1 and 2, and a third failure
            // calls in with 3, which throws.
            if (loaded > 2) {
                throw new RuntimeException("系统可用内存太小，无法映射文件");
            }
            try {
                // For type 0, row values come from group_number_<field>.fcube and group values
                // from group_<field>.fcube.
                if (column.getType() == 0 && doubleReaders[index] == null) {
                    doubleReaders[index] = new DoubleNIOReader(new File(dirPath, "group_number_" + column.getFieldName() + ".fcube"));
                    File groupValue = new File(dirPath, "group_" + column.getFieldName() + ".fcube");
                    doubleLists[index] = new SortNIOReadDoubleList(groupValue, getGroupCount(index));

                } else if (column.getType() == 1 && primaryReaders[index] == null) {
                    File groupValue = new File(dirPath, "group_" + column.getFieldName() + ".fcube");
                    stringLists[index] = new SortNIOReadStringList(groupValue, getGroupCount(index), column.getColumnSize());
                    File primValue = new File(dirPath, "primary_" + column.getFieldName() + ".fcube");
                    // Without the primary file, row values of this column stay unavailable and
                    // getRow cannot read them.
                    if (primValue.exists()) {
                        primaryReaders[index] = new FixedStringReader(primValue, column.getColumnSize());

                    }
                } else if (column.getType() == 3 && dateReaders[index] == null) {
                    File groupValue = new File(dirPath, "group_" + column.getFieldName() + ".fcube");

                    dateReaders[index] = new DateRangeReader(dirPath, column.getFieldName(), getRowCount(), getRemovedList());
                    // The generator receives split slots in the order 1, 3, 2, then 0 and 4 as an
                    // array; each slot pairs the integer keys of group_<field>.fcube<k> with the
                    // bitmaps at the index path plus k, both sized by slot k of loadGroupLengths.
                    dateGenerators[index] = new DateMapGenerator(getAllShowIndex(), dateReaders[index],
                            new IntReadGroupMap(new SortNIOReadIntList(new File(groupValue.getAbsolutePath() + 1), loadGroupLengths()[index][1]),
                                    new GroupValueIndexReader(IndexPathUtils.createColumnIndexPath(dirPath, index) + 1, loadGroupLengths()[index][1])),
                            new IntReadGroupMap(new SortNIOReadIntList(new File(groupValue.getAbsolutePath() + 3), loadGroupLengths()[index][3]),
                                    new GroupValueIndexReader(IndexPathUtils.createColumnIndexPath(dirPath, index) + 3, loadGroupLengths()[index][3])),
                            new IntReadGroupMap(new SortNIOReadIntList(new File(groupValue.getAbsolutePath() + 2), loadGroupLengths()[index][2]),
                                    new GroupValueIndexReader(IndexPathUtils.createColumnIndexPath(dirPath, index) + 2, loadGroupLengths()[index][2])),
                            new IntReadGroupMap[]{new IntReadGroupMap(new SortNIOReadIntList(new File(groupValue.getAbsolutePath() + 0), loadGroupLengths()[index][0]),
                                    new GroupValueIndexReader(IndexPathUtils.createColumnIndexPath(dirPath, index) + 0, loadGroupLengths()[index][0])),
                                    new IntReadGroupMap(new SortNIOReadIntList(new File(groupValue.getAbsolutePath() + 4), loadGroupLengths()[index][4]),
                                            new GroupValueIndexReader(IndexPathUtils.createColumnIndexPath(dirPath, index) + 4, loadGroupLengths()[index][4]))});
                } else if (!dateonly && longLists[index] == null) {
                    // Group values for the remaining types are read as longs.
                    File groupValue = new File(dirPath, "group_" + column.getFieldName() + ".fcube");
                    longLists[index] = new SortNIOReadLongList(groupValue, getGroupCount(index));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // release drops the readers and caches of every column, not just this one, before
                // the retry.
                release();
                ensureColumnLoaded(column, index, loaded + 1, dateonly);
            }
        }
    }

    /**
     * Reads the row count from the first line of other.fcube, 0 when it is missing or not a
     * number, and the removed rows, one per line, from removedLine.fcube; a bad line ends the
     * reading but keeps the rows parsed before it. Example: 5 rows with row 2 removed give an
     * allShowIndex of rows 0, 1, 3 and 4.
     */
    @Override
    protected void loadCount() {
        List listLine = BIBaseUtils.readFileByLines(new File(dirPath, "other.fcube"));
        int rowCount = 0;
        try {
            rowCount = Integer.parseInt((String) listLine.get(0));
        } catch (Exception ignore) {

        }
        File line = new File(dirPath, "removedLine" + ".fcube");
        removedList = new IntList();
        try {
            List lines = BIBaseUtils.readFileByLines(line);
            for (int i = 0; i < lines.size(); i++) {
                removedList.add(Integer.parseInt((String) lines.get(i)));

            }
        } catch (Exception e) {

        }
        setRowCount(rowCount);
        // With nothing removed every row is visible; otherwise visibility is the NOT of the
        // removed-row bitmap.
        allShowIndex = (removedList.size() == 0 ? LargeGroupValueIndex
                .createAllShowIndex(rowCount) : LargeGroupValueIndex.createLargeGroupValueIndex(rowCount, removedList.toArray()).NOT());

    }

    /**
     * Table version from the first line of version_table.fcube; a missing or unparseable file
     * leaves the version unchanged.
     */
    @Override
    protected void loadVersion_table() {
        List listLine = BIBaseUtils.readFileByLines(new File(dirPath, "version_table" + ".fcube"));
        if (!listLine.isEmpty()) {
            try {
                setTableVersion(Integer.parseInt((String) listLine.get(0)));
            } catch (Exception ignore) {

            }
        }
    }

    /**
     * Each line of main.fcube is one column as JSON, and the table's database name, schema and
     * show name are copied onto it. The last time is read from time.fcube as milliseconds and left
     * unchanged on failure. If any column line fails to parse, the error is logged and the column
     * list is not replaced.
     */
    @Override
    protected void loadMain() {
        List listLine = BIBaseUtils.readFileByLines(new File(dirPath, "main" + ".fcube"));
        // The iterator is taken before listLine is reassigned to the lines of the time file.
        Iterator itr = listLine.iterator();
        try {
            listLine = BIBaseUtils.readFileByLines(new File(dirPath, "time" + ".fcube"));
            lastTime = new Date(Long.parseLong((String) listLine.get(0)));
        } catch (Exception e) {
        }

        try {
            List list = new ArrayList();
            while (itr.hasNext()) {
                String line = (String) itr.next();
                JSONObject detailLine = new JSONObject(line);
                BIDataColumn fld = new BIDataColumn();
                fld.parseJSON(detailLine);
                fld.setDbName(getTableKey().getDbName());
                fld.setSchema(getTableKey().getSchema());
                fld.setTableShowName(getTableKey().getShowName());
                list.add(fld);
            }
            // Columns are set in file order, so line n of main.fcube becomes column position n
            // used by every per-column array and file name.
            setColumn((BIDataColumn[]) list.toArray(new BIDataColumn[list.size()]));
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * One value per position in rp, in the same order, through the single-row getRow.
     */
    @Override
    public Object[] getRow(int columnIndex, int[] rp) {
        int length = rp.length;
        Object[] list = new Object[length];
        for (int i = 0; i < length; i++) {
            list[i] = getRow(columnIndex, rp[i]);
        }
        return list;
    }

    /**
     * Raw row value by type code: a Double, or null for NaN, for type 0; the stored string for
     * type 1; the date as a Long of its raw value for type 3, with Long.MIN_VALUE meaning null.
     * Any other type code returns null. The column's readers are opened on first use.
     */
    @Override
    public Object getRow(int index, int seq) {
        switch (getColumn()[index].getType()) {
            case 0:
                ensureColumnLoaded(getColumn()[index], index, 0, false);
                Double s = doubleReaders[index].get(seq);
                return Double.isNaN(s) ? null : s;
            case 1:
                ensureColumnLoaded(getColumn()[index], index, 0, false);
                return primaryReaders[index].get(seq);
            case 3:
                ensureColumnLoaded(getColumn()[index], index, 0, true);
                long dt = dateReaders[index].getRawLong(seq);
                // Long.MIN_VALUE marks a missing date, so it falls through to the null return.
                if (dt != Long.MIN_VALUE) {
                    return new Long(dt);
                }
        }
        return null;
    }

    /**
     * Same as getRow except that dates come back as java.util.Date, the form evalFormula hands to
     * the formula calculator.
     */
    @Override
    public Object getRowValue(int index, int seq) {
        switch (getColumn()[index].getType()) {
            case 0:
                ensureColumnLoaded(getColumn()[index], index, 0, false);
                Double s = doubleReaders[index].get(seq);
                return Double.isNaN(s) ? null : s;
            case 1:
                ensureColumnLoaded(getColumn()[index], index, 0, false);
                return primaryReaders[index].get(seq);
            case 3:
                ensureColumnLoaded(getColumn()[index], index, 0, true);
                long dt = dateReaders[index].getRawLong(seq);
                if (dt != Long.MIN_VALUE) {
                    return new Date(dt);
                }
        }
        return null;
    }

    /**
     * 获得单字段的值分组
     */
    private CubeCollectionGetter getCollectionGetter(ColumnKey key) {
        // Returns a value-to-bitmap getter for a column of this table with no relations. Date
        // split keys build the split files when stale and go to getDateCollectionGetter. Other
        // keys take the column index reader from groupCache, building the index by type code on a
        // miss, and wrap it with the column's group value list: strings for type 1, doubles for
        // type 0 and longs for the rest.
        final int columnIndex = key.getColumnIndex(this);
        if (key instanceof DateColumnKey) {
            if (!isSplitVersionCurrent(getColumn()[columnIndex].getFieldName())) {
                buildDateSplitIndex(columnIndex);
            }
            // The generator must be open before getDateCollectionGetter reads it.
            ensureColumnLoaded(getColumn()[columnIndex], columnIndex, 0, true);
            return getDateCollectionGetter((DateColumnKey) key);
        }
        // The boxed column position is the cache key.
        Integer lock = new Integer(columnIndex);
        Object groupIndexObj = groupCache.get(lock, new ValueCreater<Object>() {
            @Override
            public Object createNewObject() {
                // When getUsedMemoryMB reports below 64, every reader and cache is released and a
                // collection requested before another index is loaded.
                if (CubeEngineUtils.getUsedMemoryMB() < 64) {
                    System.out.println("可用内存:" + CubeEngineUtils.getUsedMemoryMB() + " 小于64M执行release");
                    release();
                    System.gc();
                }
                Object groupIndexObj = getGroupIndexObject(columnIndex);
                // A null reader means a stale version, so the index is built by type code and then
                // loaded again.
                if (groupIndexObj == null) {
                    if (getColumn()[columnIndex].getType() == 3) {
                        buildDateIndex(columnIndex);
                    } else if (getColumn()[columnIndex].getType() == 0) {
                        buildNumberIndex(columnIndex);
                    } else {
                        buildStringIndex(columnIndex);
                    }
                    groupIndexObj = getGroupIndexObject(columnIndex);
                }
                // Opens the group value lists the wrappers below need; dateonly false also opens
                // the long list used for type codes other than 0 and 1.
                ensureColumnLoaded(getColumn()[columnIndex], columnIndex, 0, false);
                return groupIndexObj;
            }
        });
        // A new wrapper is made on every call; only the reader itself is cached.
        if (getColumn()[columnIndex].getType() == 1) {
            return new StringReadGroupMap(stringLists[columnIndex], (GroupValueIndexReader) groupIndexObj);
        } else if (getColumn()[columnIndex].getType() == 0) {
            return new NumberReadGroupMap(doubleLists[columnIndex], (GroupValueIndexReader) groupIndexObj);
        } else {
            return new LongReadGroupMap(longLists[columnIndex], (GroupValueIndexReader) groupIndexObj);
        }
    }


    /**
     * The column's generator must already be open; getCollectionGetter calls ensureColumnLoaded
     * before coming here.
     */
    private CubeCollectionGetter getDateCollectionGetter(DateColumnKey key) {
        DateMapGenerator dateMapGenerator = dateGenerators[key.getColumnIndex(this)];
        return dateMapGenerator.createMap(dateMapGenerator.createDateGetGroupKey(key.getGroupDate(), key.getSortType()));
    }

    /**
     * Plain column key with the given relations.
     */
    @Override
    public GroupValueIndex[] getIndices(BITableRelation[] relations, int columnIndex, Object[] values) {
        return getIndicesByValues(new ColumnIndexKey(columnIndex), relations, values);
    }

    /**
     * Returns one bitmap per input value, in input order. Number columns convert each value
     * through its text to Double and string columns through toString; a null input is looked up
     * with a placeholder and its result is then replaced by an all-empty bitmap. Values for other
     * type codes are passed on as given. A null getter yields an array of nulls of the same
     * length.
     */
    public GroupValueIndex[] getIndicesByValues(ColumnKey key, BITableRelation[] relations,
                                                Object[] values) {
        final CubeCollectionGetter getter = loadGroup(key, relations);
        if (getter == null) {
            return new GroupValueIndex[values.length];
        }
        int columnIndex = key.getColumnIndex(this);
        IntList index = new IntList();
        if (getColumn()[columnIndex].getType() == 0) {
            int length = values.length;
            Double[] childValues = new Double[length];
            for (int i = 0; i < length; i++) {
                if (values[i] == null) {
                    // Placeholder only; its result is replaced below because i is recorded in
                    // index.
                    childValues[i] = new Double(0);
                    index.add(i);
                } else {
                    // Example: Integer 5 becomes Double 5.0 through "5"; text that is not a number
                    // throws NumberFormatException.
                    childValues[i] = new Double(values[i].toString());
                }
            }
            values = childValues;
        } else if (getColumn()[columnIndex].getType() == 1) {
            int length = values.length;
            String[] childValues = new String[length];
            for (int i = 0; i < length; i++) {
                if (values[i] == null) {
                    // Placeholder only; the position is recorded and its lookup result is
                    // discarded below.
                    childValues[i] = "";
                    index.add(i);
                } else {
                    childValues[i] = values[i].toString();
                }
            }
            values = childValues;
        }
        Object[] objects = getter.get(values);
        GroupValueIndex[] indices = new GroupValueIndex[objects.length];
        for (int i = 0, length = objects.length; i < length; i++) {
            // Positions of null inputs get an all-empty bitmap over this table's rows, whatever
            // the relations.
            if (index.contain(i)) {
                indices[i] = LargeGroupValueIndex.createAllEmptyIndex(getRowCount());
            } else {
                indices[i] = (GroupValueIndex) objects[i];
            }
        }

        return indices;
    }

    /**
     * Same lookup with an empty relation path, so the bitmaps are over this table's rows.
     */
    @Override
    public GroupValueIndex[] getIndices(int columnIndex, Object[] values) {
        return getIndicesByValues(new ColumnIndexKey(columnIndex), new BITableRelation[0], values);
    }

    /**
     * Opens the column under linkLock only when its reader is missing; for a column whose type
     * code is not 0 the returned reader stays null.
     */
    private DoubleNIOReader getNumberReader(int index) {
        synchronized (linkLock) {
            if (doubleReaders[index] == null) {
                ensureColumnLoaded(getColumn()[index], index, 0, false);
            }
            return doubleReaders[index];
        }
    }

    /**
     * Plain column key form of loadGroup.
     */
    @Override
    public CubeCollectionGetter loadGroup(BITableRelation[] relations, int columnIndex) {
        return loadGroup(new ColumnIndexKey(columnIndex), relations);
    }

    @Override
    public CubeCollectionGetter loadGroup(ColumnKey columnKey, BITableRelation[] relations) {
        return loadGroupGetter(columnKey, relations);
    }

    /**
     * Asks for a getter rather than the linked generator, so needdata is false.
     */
    private CubeCollectionGetter loadGroupGetter(final ColumnKey key, final BITableRelation[] relations) {
        return (CubeCollectionGetter) loadLinkedGetter(key, relations, false);
    }

    /**
     * Getter for a column seen through a relation path; with no relations it is
     * getCollectionGetter. Otherwise the result is cached in linkIndexCache under a key built from
     * the link folder, column, needdata and, for date keys, the grouping and sort type. On a miss
     * the linked index files are loaded, written first when missing or stale, then loaded again;
     * wrapGetter adds the column's value list on each call.
     */
    private Object loadLinkedGetter(final ColumnKey key, final BITableRelation[] relations, final boolean needdata) {
        // True for DateColumnKey, which takes the date branch below.
        final boolean isDateless = key instanceof DateColumnKey;
        final int columnIndex = key.getColumnIndex(this);
        if (relations.length == 0) {
            return getCollectionGetter(key);
        }
        // The temporary folder is searched first and the cube folder second, the same order
        // ensureRowIndex uses.
        final String linkIndexPath = LinkIndexGenerator.createLinkIndexName(getCachedAltPath(), relations);
        final String linkIndexPathAlt = LinkIndexGenerator.createLinkIndexName(getCachedPath(), relations);
        // Example: column 2 with group date 1, sort type 0 and needdata false gives "<link
        // folder>_2_1_0_false"; a non-date key gives "<link folder>_2_false".
        final String flag = isDateless ? linkIndexPath + "_" + columnIndex + "_" + ((DateColumnKey) key).getGroupDate() + "_" + ((DateColumnKey) key).getSortType() + "_" + needdata : linkIndexPath + "_" + columnIndex + "_" + needdata;
        return wrapGetter(columnIndex, linkIndexCache.get(flag, new ValueCreater<Object>() {
            @Override
            public Object createNewObject() {
                Object value = null;
                // Below 128 by getUsedMemoryMB, only this cache is released before loading.
                if (CubeEngineUtils.getUsedMemoryMB() < 128) {
                    linkIndexCache.release();
                    System.gc();
                }
                // Compared with the stored relation versions to decide whether the linked files
                // already on disk can be used.
                final int version = CubeEngineUtils.getRelationVersion(getTableSource(), relations);
                if (isDateless) {
                    DateMapGenerator dateMapGenerator = dateGenerators[columnIndex];
                    if (dateMapGenerator == null) {
                        // The column's own generator supplies the keys for every linked date map
                        // below.
                        ensureColumnLoaded(getColumn()[columnIndex], columnIndex, 0, true);
                        dateMapGenerator = dateGenerators[columnIndex];
                    }
                    // Group date 0 needs slots 1, 3 and 0 together; each missing slot is written,
                    // and then all three are loaded again.
                    if (((DateColumnKey) key).getGroupDate() == 0) {
                        boolean weekNeedgen = false;
                        ArrayList arrayList = (ArrayList) loadGroupByKey(new File(linkIndexPath), new File(linkIndexPathAlt), columnIndex, version, key);
                        if (arrayList.get(0) == null) {
                            ensureLinkedIndex(relations, columnIndex, 1);
                            weekNeedgen = true;
                        }
                        if (arrayList.get(1) == null) {
                            ensureLinkedIndex(relations, columnIndex, 3);
                            weekNeedgen = true;
                        }
                        if (arrayList.get(2) == null) {
                            ensureLinkedIndex(relations, columnIndex, 0);
                            weekNeedgen = true;
                        }
                        if (weekNeedgen) {
                            arrayList = (ArrayList) loadGroupByKey(new File(linkIndexPath), new File(linkIndexPathAlt), columnIndex, version, key);
                        }
                        // The linked generator reuses the keys of the column's own generator and
                        // takes bitmaps from the linked files; slots 2 and 4 stay null.
                        DateMapGenerator linked = new DateMapGenerator(getAllShowIndex(), new IntReadGroupMap(dateMapGenerator.getMapByType(1).getKeyList(), (GroupValueIndexReader) arrayList.get(0)),
                                new IntReadGroupMap(dateMapGenerator.getMapByType(3).getKeyList(), (GroupValueIndexReader) arrayList.get(1)), null,
                                new IntReadGroupMap[]{new IntReadGroupMap(dateMapGenerator.getMapByType(0).getKeyList(), (GroupValueIndexReader) arrayList.get(2)), null}, dateMapGenerator.getRowLength(), dateMapGenerator.getNullDate(), dateMapGenerator.getMaxDateKey(), dateMapGenerator.getMinDateKey());
                        // needdata returns the generator itself, kept in the cache for date range
                        // filters; otherwise only the map is cached and the three readers are
                        // cleared after it is built.
                        if (needdata) {
                            return linked;
                        } else {
                            value = linked.createMap(dateMapGenerator.createDateGetGroupKey(((DateColumnKey) key).getGroupDate(), ((DateColumnKey) key).getSortType()));
                            ((GroupValueIndexReader) arrayList.get(0)).clear();
                            ((GroupValueIndexReader) arrayList.get(1)).clear();
                            ((GroupValueIndexReader) arrayList.get(2)).clear();
                        }
                    } else {
                        // Group dates 1 to 4 each need only their own slot.
                        value = loadDateGetter(((DateColumnKey) key).getGroupDate(), linkIndexPath, linkIndexPathAlt, columnIndex, version, key, relations, dateMapGenerator);

                    }
                    return value;
                } else {
                    value = loadGroupByKey(new File(linkIndexPath), new File(linkIndexPathAlt), columnIndex, version, key);
                    // Missing or stale: the linked index is written into dirPath/linkedindex/<link
                    // name> and loaded again.
                    if (value == null) {
                        String fileName = LinkIndexGenerator.createLinkIndexName(relations);
                        File linkedIndexPath = new File(dirPath + File.separator + "linkedindex", fileName);
                        BITableKey foreignKey = relations[relations.length - 1].getForeignKey().createKey();
                        long otherTableRowCount = getTableSource().getTableIndex(foreignKey).getRowCount();
                        createInUseLinkedIndexMap(getTableSource(), new ColumnFieldKey(getColumn()[columnIndex], relations), linkedIndexPath, otherTableRowCount);
                        value = loadGroupByKey(new File(linkIndexPath), new File(linkIndexPathAlt), columnIndex, version, key);
                    }
                }
                // Opens the column's readers with dateonly equal to isDateless, so the value lists
                // wrapGetter needs are present.
                ensureColumnLoaded(getColumn()[columnIndex], columnIndex, 0, isDateless);
                return value;
            }
        }), isDateless);
    }

    /**
     * Wraps a cached reader with the column's group value list by type code: strings for 1,
     * doubles for 0. For other types, ob true returns the object unchanged, since date keys
     * already yield a finished map or generator, and ob false wraps it with the long list.
     */
    private Object wrapGetter(int columnIndex, Object o, boolean ob) {
        if (getColumn()[columnIndex].getType() == 1) {
            return new StringReadGroupMap(stringLists[columnIndex], (GroupValueIndexReader) o);
        } else if (getColumn()[columnIndex].getType() == 0) {
            return new NumberReadGroupMap(doubleLists[columnIndex], (GroupValueIndexReader) o);
        } else if (ob) {
            return o;
        } else {
            return new LongReadGroupMap(longLists[columnIndex], (GroupValueIndexReader) o);
        }

    }

    /**
     * For group date 1 to 4, loads the linked bitmaps of that one split slot, writing them first
     * with ensureLinkedIndex when absent, and builds a map from a DateMapGenerator with only that
     * slot filled. The reader is cleared once the map is made. Any other group date gives null.
     */
    private Object loadDateGetter(int groupDate, final String linkIndexPath, final String linkIndexPathAlt, int columnIndex, int version, ColumnKey key, BITableRelation[] relations, DateMapGenerator dateMapGenerator) {
        Object o = null;
        switch (groupDate) {
            case 1:
                GroupValueIndexReader reader = (GroupValueIndexReader) loadGroupByKey(new File(linkIndexPath), new File(linkIndexPathAlt), columnIndex, version, key);
                if (reader == null) {
                    ensureLinkedIndex(relations, columnIndex, 1);
                    reader = (GroupValueIndexReader) loadGroupByKey(new File(linkIndexPath), new File(linkIndexPathAlt), columnIndex, version, key);
                }
                // Slot 1 goes in the first map position of the constructor, as in
                // ensureColumnLoaded.
                o = new DateMapGenerator(getAllShowIndex(), new IntReadGroupMap(dateMapGenerator.getMapByType(1).getKeyList(), reader), null, null, null, dateMapGenerator.getRowLength(), dateMapGenerator.getNullDate(), dateMapGenerator.getMaxDateKey(), dateMapGenerator.getMinDateKey()).
                        createMap(dateMapGenerator.createDateGetGroupKey(((DateColumnKey) key).getGroupDate(), ((DateColumnKey) key).getSortType()));
                reader.clear();
                break;
            case 2:
                reader = (GroupValueIndexReader) loadGroupByKey(new File(linkIndexPath), new File(linkIndexPathAlt), columnIndex, version, key);
                if (reader == null) {
                    ensureLinkedIndex(relations, columnIndex, 2);
                    reader = (GroupValueIndexReader) loadGroupByKey(new File(linkIndexPath), new File(linkIndexPathAlt), columnIndex, version, key);
                }
                // Slot 2 goes in the third map position, matching the order ensureColumnLoaded
                // uses.
                o = new DateMapGenerator(getAllShowIndex(), null, null, new IntReadGroupMap(dateMapGenerator.getMapByType(2).getKeyList(), reader), null, dateMapGenerator.getRowLength(), dateMapGenerator.getNullDate(), dateMapGenerator.getMaxDateKey(), dateMapGenerator.getMinDateKey()).
                        createMap(dateMapGenerator.createDateGetGroupKey(((DateColumnKey) key).getGroupDate(), ((DateColumnKey) key).getSortType()));
                reader.clear();
                break;
            case 3:
                reader = (GroupValueIndexReader) loadGroupByKey(new File(linkIndexPath), new File(linkIndexPathAlt), columnIndex, version, key);
                if (reader == null) {
                    ensureLinkedIndex(relations, columnIndex, 3);
                    reader = (GroupValueIndexReader) loadGroupByKey(new File(linkIndexPath), new File(linkIndexPathAlt), columnIndex, version, key);
                }
                // Slot 3 goes in the second map position.
                o = new DateMapGenerator(getAllShowIndex(), null, new IntReadGroupMap(dateMapGenerator.getMapByType(3).getKeyList(), reader), null, null, dateMapGenerator.getRowLength(), dateMapGenerator.getNullDate(), dateMapGenerator.getMaxDateKey(), dateMapGenerator.getMinDateKey()).
                        createMap(dateMapGenerator.createDateGetGroupKey(((DateColumnKey) key).getGroupDate(), ((DateColumnKey) key).getSortType()));
                reader.clear();
                break;
            case 4:
                reader = (GroupValueIndexReader) loadGroupByKey(new File(linkIndexPath), new File(linkIndexPathAlt), columnIndex, version, key);
                if (reader == null) {
                    ensureLinkedIndex(relations, columnIndex, 4);
                    reader = (GroupValueIndexReader) loadGroupByKey(new File(linkIndexPath), new File(linkIndexPathAlt), columnIndex, version, key);
                }
                // Slot 4 goes in the second entry of the array; the first entry is slot 0.
                o = new DateMapGenerator(getAllShowIndex(), null, null, null, new IntReadGroupMap[]{null, new IntReadGroupMap(dateMapGenerator.getMapByType(4).getKeyList(), reader)}, dateMapGenerator.getRowLength(), dateMapGenerator.getNullDate(), dateMapGenerator.getMaxDateKey(), dateMapGenerator.getMinDateKey()).
                        createMap(dateMapGenerator.createDateGetGroupKey(((DateColumnKey) key).getGroupDate(), ((DateColumnKey) key).getSortType()));
                reader.clear();
                break;
        }
        return o;
    }


    /**
     * Writes the linked bitmaps of one date split slot into dirPath/linkedindex/<link name>,
     * sizing empty entries by the end table's row count.
     */
    private void ensureLinkedIndex(BITableRelation[] relations, int columnIndex, int groupDateIndex) {
        String fileName = LinkIndexGenerator.createLinkIndexName(relations);
        File linkedIndexPath = new File(dirPath + File.separator + "linkedindex", fileName);
        BITableKey foreignKey = relations[relations.length - 1].getForeignKey().createKey();
        long otherTableRowCount = getTableSource().getTableIndex(foreignKey).getRowCount();
        writeLinkedDateIndex(getTableSource(), new ColumnFieldKey(getColumn()[columnIndex], relations), linkedIndexPath, otherTableRowCount, groupDateIndex);
    }

    private DirectTableConnection createTableConnection(TableIndexProvider tableSource, BITableRelation relation) {
        BITableField primaryField = relation.getPrimaryKey();
        BITableField secondaryField = relation.getForeignKey();
        int primaryIndex = getColumnIndexOf(tableSource, primaryField);
        int secondaryIndex = getColumnIndexOf(tableSource, secondaryField);
        if (primaryIndex != -1 && secondaryIndex != -1) {
            return (new DirectTableConnection(primaryField, primaryIndex, tableSource.getTableIndex(primaryField), secondaryField, secondaryIndex, tableSource
                    .getTableIndex(secondaryField)));

        }
        return null;
    }

    /**
     * -1 when the provider has no table for the field.
     */
    private int getColumnIndexOf(TableIndexProvider tableSource, BIAbstractFieldDefine field) {
        CubeTable table = tableSource.getTableIndex(field);
        if (table != null) {
            return table.getColumnIndex(field.getFieldName());
        }
        return -1;
    }

    /**
     * Loads linked bitmaps for a key. index is searched first; when the file is absent there, the
     * relation version stored in altIndexPath must equal version or nothing is loaded. Date keys
     * use the file of their split slot and group date 0 gives the three-slot list of
     * loadDateGroups; any other group date returns null.
     */
    private Object loadGroupByKey(File index, File altIndexPath, int columnIndex, int version, ColumnKey key) {
        Object o = null;
        if (key instanceof DateColumnKey) {
            switch (((DateColumnKey) key).getGroupDate()) {
                case 0:
                    o = loadDateGroups(index, altIndexPath, columnIndex, version, key);
                    break;
                case 1:
                    // Slot 1 file present in the first folder: load directly without a version
                    // check.
                    if (!new File(index, columnIndexFileName(columnIndex) + 1).exists()) {
                        if (!isSplitRelationVersionCurrent(getColumn()[columnIndex].getFieldName(), altIndexPath, version, 1)) {
                            break;
                        }
                        o = loadSplitIndexFromDirs(index, altIndexPath, columnIndex, 1);
                    } else {
                        o = loadSplitIndexFromDirs(index, altIndexPath, columnIndex, 1);
                    }
                    break;
                case 2:
                    if (!new File(index, columnIndexFileName(columnIndex) + 2).exists()) {
                        if (!isSplitRelationVersionCurrent(getColumn()[columnIndex].getFieldName(), altIndexPath, version, 2)) {
                            break;
                        }
                        o = loadSplitIndexFromDirs(index, altIndexPath, columnIndex, 2);
                    } else {
                        o = loadSplitIndexFromDirs(index, altIndexPath, columnIndex, 2);
                    }
                    break;
                case 3:
                    if (!new File(index, columnIndexFileName(columnIndex) + 3).exists()) {
                        if (!isSplitRelationVersionCurrent(getColumn()[columnIndex].getFieldName(), altIndexPath, version, 3)) {
                            break;
                        }
                        o = loadSplitIndexFromDirs(index, altIndexPath, columnIndex, 3);
                    } else {
                        o = loadSplitIndexFromDirs(index, altIndexPath, columnIndex, 3);
                    }
                    break;
                case 4:
                    if (!new File(index, columnIndexFileName(columnIndex) + 4).exists()) {
                        if (!isSplitRelationVersionCurrent(getColumn()[columnIndex].getFieldName(), altIndexPath, version, 4)) {
                            break;
                        }
                        o = loadSplitIndexFromDirs(index, altIndexPath, columnIndex, 4);
                    } else {
                        o = loadSplitIndexFromDirs(index, altIndexPath, columnIndex, 4);
                    }
                    break;
            }
        } else {
            // Non-date key: null when the file is absent from index and the version in
            // altIndexPath is stale.
            if (!new File(index, columnIndexFileName(columnIndex)).exists()) {
                if (!isRelationVersionCurrent(getColumn()[columnIndex].getFieldName(), altIndexPath, version)) {
                    return null;
                }
            }
            o = loadIndexFromDirs(index, altIndexPath, columnIndex);
        }
        return o;
    }

    /**
     * Returns a list of three entries for slots 1, 3 and 0 in that order, null where a slot is
     * absent from index and stale in altpath; a present entry can still be null when
     * loadSplitIndexFromDirs finds no file.
     */
    private Object loadDateGroups(File index, File altpath, int columnIndex, int version, ColumnKey key) {
        ArrayList groups = new ArrayList();

            if (!new File(index, columnIndexFileName(columnIndex) + 1).exists()) {
                if (!isSplitRelationVersionCurrent(getColumn()[columnIndex].getFieldName(), altpath, version, 1)) {
                    groups.add(null);
                } else {
                    groups.add(loadSplitIndexFromDirs(index, altpath, columnIndex, 1));
                }
            } else {
                groups.add(loadSplitIndexFromDirs(index, altpath, columnIndex, 1));
            }
            if (!new File(index, columnIndexFileName(columnIndex) + 3).exists()) {
                if (!isSplitRelationVersionCurrent(getColumn()[columnIndex].getFieldName(), altpath, version, 3)) {
                    groups.add(null);
                } else {
                    groups.add(loadSplitIndexFromDirs(index, altpath, columnIndex, 3));
                }
            } else {
                groups.add(loadSplitIndexFromDirs(index, altpath, columnIndex, 3));
            }

            if (!new File(index, columnIndexFileName(columnIndex) + 0).exists()) {
                if (!isSplitRelationVersionCurrent(getColumn()[columnIndex].getFieldName(), altpath, version, 0)) {
                    groups.add(null);
                } else {
                    groups.add(loadSplitIndexFromDirs(index, altpath, columnIndex, 0));
                }
            } else {
                groups.add(loadSplitIndexFromDirs(index, altpath, columnIndex, 0));
            }

        return groups;
    }


    /**
     * Clears and drops every open column reader and generator and empties all LRU caches;
     * maxValues, minValues and groupLengths are kept. Readers reopen lazily on next use.
     */
    @Override
    public void release() {
        int length = doubleReaders.length;
        for (int i = 0; i < length; i++) {
            if (doubleReaders[i] != null) {
                doubleReaders[i].clear();
                doubleReaders[i] = null;
            }
        }


        length = stringLists.length;
        for (int i = 0; i < length; i++) {
            if (stringLists[i] != null) {
                stringLists[i].clear();
                stringLists[i] = null;
            }
        }

        length = doubleLists.length;
        for (int i = 0; i < length; i++) {
            if (doubleLists[i] != null) {
                doubleLists[i].clear();
                doubleLists[i] = null;
            }
        }

        length = primaryReaders.length;
        for (int i = 0; i < length; i++) {
            if (primaryReaders[i] != null) {
                primaryReaders[i].clear();
                primaryReaders[i] = null;
            }
        }

        length = dateReaders.length;
        for (int i = 0; i < length; i++) {
            if (dateReaders[i] != null) {
                dateReaders[i].clear();
                dateReaders[i] = null;
            }
        }
        length = longLists.length;
        for (int i = 0; i < length; i++) {
            if (longLists[i] != null) {
                longLists[i].clear();
                longLists[i] = null;
            }
        }
        length = dateGenerators.length;
        for (int i = 0; i < length; i++) {
            if (dateGenerators[i] != null) {
                dateGenerators[i].release();
                dateGenerators[i] = null;
            }

        }

        // Emptying the caches also drops the cached link readers and linked generators, so later
        // lookups load them again from disk.
        groupIndexCache.release();
        rangeIndexCache.release();
        formulaFilterCache.release();
        nullIndexCache.release();
        groupCache.release();
        linkIndexCache.release();
    }

    /**
     * NaN rows of a number column, cached by column and relations; on a miss buildNullIndex scans
     * the column.
     */
    @Override
    public GroupValueIndex getNumberNullIndex(BITableRelation[] relations, final int columnIndex) {
        GroupRelationKey key = new GroupRelationKey(null, columnIndex, relations);
        return groupIndexCache.get(key, new ValueCreater<GroupValueIndex>() {
            @Override
            public GroupValueIndex createNewObject() {
                return buildNullIndex(relations, columnIndex);
            }
        });


    }

    /**
     * Null-date bitmap from the column's generator, mapped through the relations.
     */
    @Override
    public GroupValueIndex getDateNullIndex(BITableRelation[] relations, int columnIndex) {
        ensureColumnLoaded(getColumn()[columnIndex], columnIndex, 0, true);
        return applyRelations(relations, dateGenerators[columnIndex].getNulldate());
    }

    /**
     * Date columns go to the generator; other columns read position 0 of the null index file
     * written by the number and string builds.
     */
    @Override
    public GroupValueIndex getNullIndex(final BITableRelation[] relations, final int columnIndex) {
        if (getColumn()[columnIndex].getType() == 3) {
            return getDateNullIndex(relations, columnIndex);
        }
        GroupValueIndexReader reader = nullIndexCache.get(columnIndex, new ValueCreater<GroupValueIndexReader>() {
            @Override
            public GroupValueIndexReader createNewObject() {
                return loadNullIndex(columnIndex);
            }
        });
        // The reader is cached per column, and applyRelations maps its one bitmap for each call.
        return applyRelations(relations, reader.get(0L));
    }

    /**
     * 构建空值索引
     */
    private GroupValueIndex buildNullIndex(final BITableRelation[] relations, final int columnIndex) {
        // Packs one bit per row into 64-bit words: each row shifts the word left, so in a full
        // word the first row ends in the highest bit, and every 64th row stores the word at block
        // row >> 6. Example: 100 rows give one full block, then a tail of 36 rows stored at block
        // 1 with 64 − 36 = 28 unused positions passed to setLastPositionValue.
        final DoubleNIOReader reader = getNumberReader(columnIndex);
        long totalNumber = getRowCount();
        // Example: 100 rows give 100 % 64 = 36 rows in the final word.
        int tailCount = (int) (totalNumber % (long) WORD_BITS);
        int totalBlocks = (int) (totalNumber >> 6);
        if (tailCount != 0) {
            totalBlocks++;
        }
        final GroupValueIndex index = new SmallGroupValueIndex(totalNumber);
        long word = 0;
        // The anonymous action below cannot assign a local variable, so the word it builds lives
        // in this holder.
        final BitHolder holder = new BitHolder();
        holder.bits = 0;

        // Every row takes one bit, so each row keeps its position; removed rows stay 0.
        LargeGroupValueIndex.createAllShowIndex(totalNumber).Traversal(new SingleRowTraversalAction() {

            @Override
            public void actionPerformed(int row) {

                double value = reader.get(row);
                holder.bits <<= 1;
                if (Double.isNaN(value) && allShowIndex.isOneAt(row)) {
                    holder.bits += 1;
                }
                if (((row + 1) & 63) == 0) {
                    // Example: row 63 completes the first word and stores it at block 0; row 127
                    // stores block 1.
                    index.addValueByIndex(row >> 6, holder.bits);
                    holder.bits = 0;
                }
            }
        });
        // The bits of a partial final word are still in the holder after the traversal.
        word = holder.bits;
        if (tailCount != 0) {
            index.addValueByIndex((int) (totalNumber >> 6), word);
            word = 0;
        }
        index.trim();
        if (tailCount != 0) {
            // Tells the index how many bit positions of the final word hold no row.
            index.setLastPositionValue(64 - tailCount);
        }

        SmallGroupValueIndex sindex = (SmallGroupValueIndex) index;
        GroupRelationKey key = new GroupRelationKey(null, columnIndex, new BITableRelation[0]);
        // Kept as a weak value under a relation-free key, then mapped through the relations for
        // this caller.
        groupIndexCache.putWeakValue(key, sindex);
        return applyRelations(relations, index);
    }

    /**
     * Single-group form of createGroupedMap, with ascending order; returns the bitmap under the
     * group's name.
     */
    @Override
    public GroupValueIndex createGroupedIndex(BITableRelation[] relations, int columnIndex, NumberGroup.GroupInfo groupInfo) {
        Map<String, GroupValueIndex> map = createGroupedMap(relations, columnIndex, new NumberGroup.GroupInfo[]{groupInfo}, 0);
        return map.get(groupInfo.getName());
    }

    /**
     * Returns a bitmap per number group name for a column through relations. Named groups are
     * first looked up in the weak part of groupIndexCache, without and then with a lock on it;
     * only groups still missing are built, from the per-value index when its version is current
     * and otherwise by scanning every row. Names repeated across groups are combined with OR.
     * sortType 0 orders names ascending, 1 descending, anything else keeps input order.
     */
    @Override
    public Map<String, GroupValueIndex> createGroupedMap(BITableRelation[] relations, int columnIndex, NumberGroup.GroupInfo[] groupInfos, int sortType) {
        int length = groupInfos.length;
        boolean hasOther = false;
        GroupRelationKey[] keys = new GroupRelationKey[length];
        for (int i = 0, count = length; i < count; i++) {
            if (groupInfos[i].isOtherGroup()) {
                hasOther = true;
            }
            // The key carries the relations, so the same group through different paths is cached
            // separately.
            keys[i] = new GroupRelationKey(groupInfos[i], columnIndex, relations);
        }
        List<NumberGroup.GroupInfo> list = new ArrayList<>();
        GroupValueIndex[] indices = new GroupValueIndex[length];
        for (int i = 0, count = length; i < count; i++) {
            if (!groupInfos[i].isOtherGroup()) {
                indices[i] = groupIndexCache.getWeakHashMapValue(keys[i]);
            }
        }
        // The second lookup under the lock lets a thread that waited use groups another thread has
        // just built instead of building them again.
        synchronized (groupIndexCache) {
            for (int i = 0, count = length; i < count; i++) {
                if (!groupInfos[i].isOtherGroup()) {
                    if (indices[i] == null) {
                        indices[i] = groupIndexCache.getWeakHashMapValue(keys[i]);
                    }
                    if (indices[i] == null) {
                        list.add(groupInfos[i]);
                    }
                }
            }
            if (!list.isEmpty()) {
                Map<GroupRelationKey, GroupValueIndex> usefulIndexMap;
                // A current column index allows building from its per-value bitmaps instead of
                // reading every row.
                if (isIndexVersionCurrent(getColumn()[columnIndex].getFieldName())) {
                    usefulIndexMap = buildNumberGroupsFromMap(relations, columnIndex, list.toArray(new NumberGroup.GroupInfo[list.size()]));
                } else {
                    // Called to build the column index, since its version is stale at this point.
                    getCollectionGetter(getColumn()[columnIndex].createColumnKey());
                    usefulIndexMap = buildNumberGroups(relations, columnIndex, list.toArray(new NumberGroup.GroupInfo[list.size()]));
                }

                for (int i = 0, count = length; i < count; i++) {
                    if (!groupInfos[i].isOtherGroup()) {
                        if (indices[i] == null) {
                            indices[i] = usefulIndexMap.get(keys[i]);
                        }
                    }
                }
            }
        }

        Map<String, GroupValueIndex> map = new LinkedHashMap<>();
        if (sortType == 0) {
            map = new CubeTreeMap<>(BIBaseConstant.COMPARATOR.STRING.ASC_STRING_CC);
        } else if (sortType == 1) {
            map = new CubeTreeMap<>(BIBaseConstant.COMPARATOR.STRING.DESC_STRING_CC);
        }
        for (int i = 0; i < length; i++) {
            NumberGroup.GroupInfo groupInfo = groupInfos[i];
            if (!groupInfos[i].isOtherGroup()) {
                // Example: two ranges both named "low" give one entry holding the rows of either
                // range.
                if (map.get(groupInfo.getName()) != null) {
                    map.put(groupInfo.getName(), indices[i].OR(map.get(groupInfo.getName())));
                } else {
                    map.put(groupInfo.getName(), indices[i]);
                }
            }
        }
        // Other groups are left out of the map until mergeOtherGroup adds them.
        return mergeOtherGroup(hasOther, map, groupInfos, indices);
    }

    /**
     * Without an other group the map is returned as built. Otherwise the union of all named
     * bitmaps is taken, the map is cleared and filled again in input order, and each other group
     * gets allShowIndex AND NOT the union. Example: 10 visible rows of which 4 fall in named
     * groups leave 6 rows for the other group.
     */
    private Map<String, GroupValueIndex> mergeOtherGroup(boolean hasOther, Map<String, GroupValueIndex> map, NumberGroup.GroupInfo[] groupInfos, GroupValueIndex[] indices) {
        int length = groupInfos.length;
        if (hasOther) {
            SmallGroupValueIndex otherIndex = new SmallGroupValueIndex(getRowCount());
            for (GroupValueIndex index : map.values()) {
                otherIndex.ORINDEX(index);
            }
            // Clearing and refilling in input order puts each other group at its own place among
            // the named ones when the map keeps insertion order.
            map.clear();
            for (int i = 0; i < length; i++) {
                NumberGroup.GroupInfo groupInfo = groupInfos[i];
                if (groupInfos[i].isOtherGroup()) {
                    map.put(groupInfos[i].getName(), allShowIndex.AND(otherIndex.NOT()));
                } else {
                    if (map.get(groupInfo.getName()) != null) {
                        map.put(groupInfo.getName(), indices[i].OR(map.get(groupInfo.getName())));
                    } else {
                        map.put(groupInfo.getName(), indices[i]);
                    }
                }
            }
        }
        return map;
    }


    /**
     * Reads every row position from 0 to rowCount − 1 once, testing each non-NaN value against
     * every group and packing one bit per row into a word per group, in the same layout as
     * buildNullIndex. Each bitmap is cached weakly under a relation-free key, mapped through the
     * relations, and returned under a key that includes them.
     */
    private Map<GroupRelationKey, GroupValueIndex> buildNumberGroups(final BITableRelation[] relations, int columnIndex, NumberGroup.GroupInfo[] groupInfos) {
        Map<GroupRelationKey, GroupValueIndex> map = new HashMap<>();
        DoubleNIOReader reader = getNumberReader(columnIndex);
        int index = groupInfos.length;
        long totalNumber = getRowCount();
        int tailCount = (int) (totalNumber % (long) WORD_BITS);
        int totalBlocks = (int) (totalNumber >> 6);
        if (tailCount != 0) {
            totalBlocks++;
        }

        // One bitmap per group, created from the group count, block count and row count.
        GroupValueIndex[] gindices = BIEngineUtils.createByValues(index, totalBlocks, totalNumber);
        long[] words = new long[index];
        for (int i = 0; i < totalNumber; i++) {
            double value = reader.get(i);
            for (int j = 0; j < index; j++) {
                words[j] <<= 1;
                // NaN values leave a 0 bit for every group.
                if (!Double.isNaN(value)) {
                    if (groupInfos[j].contains(value)) {
                        words[j] += 1;
                    }
                }
            }
            // Every 64th row flushes all group words at block i >> 6; for example row 127 flushes
            // block 1.
            if (((i + 1) & 63) == 0) {
                int blockIndex = i >> 6;
                for (int j = 0; j < index; j++) {
                    gindices[j].addValueByIndex(blockIndex, words[j]);
                    words[j] = 0;
                }

            }
        }
        if (tailCount != 0) {
            int blockIndex = (int) (totalNumber >> 6);
            for (int j = 0; j < index; j++) {
                gindices[j].addValueByIndex(blockIndex, words[j]);
                words[j] = 0;
            }
        }
        for (int j = 0; j < index; j++) {
            gindices[j].trim();
        }
        if (tailCount != 0) {
            for (int j = 0; j < index; j++) {
                // Same unused-position count for every group, 64 − tailCount.
                gindices[j].setLastPositionValue(64 - tailCount);
            }
        }
        for (int j = 0; j < index; j++) {
            GroupValueIndex gindex = gindices[j];
            GroupRelationKey key = new GroupRelationKey(groupInfos[j], columnIndex, new BITableRelation[0]);
            groupIndexCache.putWeakValue(key, gindex);
            gindex = applyRelations(relations, gindices[j]);
            map.put(new GroupRelationKey(groupInfos[j], columnIndex, relations), gindex);
        }
        return map;
    }

    /**
     * Builds group bitmaps from the column's per-value index instead of reading rows: for each
     * distinct value, its bitmap is ORed into every group that contains the value. Caching and
     * relation mapping follow buildNumberGroups.
     */
    private Map<GroupRelationKey, GroupValueIndex> buildNumberGroupsFromMap(final BITableRelation[] relations, int columnIndex, NumberGroup.GroupInfo[] groupInfos) {
        // The cast holds only for type 0 columns, the type getCollectionGetter wraps as a
        // NumberReadGroupMap.
        NumberReadGroupMap groupMap = (NumberReadGroupMap) getCollectionGetter(getColumn()[columnIndex].createColumnKey());
        Map<GroupRelationKey, GroupValueIndex> map = new HashMap<>();
        int index = groupInfos.length;
        long totalNumber = getRowCount();
        int tailCount = (int) (totalNumber % (long) WORD_BITS);
        int totalBlocks = (int) (totalNumber >> 6);
        if (tailCount != 0) {
            totalBlocks++;
        }
        GroupValueIndex[] gindices = BIEngineUtils.createByValues(index, totalBlocks, totalNumber);

        long[] words = new long[index];


        for (Map.Entry<Double, GroupValueIndex> entry : groupMap.entrySet()) {
            double value = entry.getKey();
            GroupValueIndex indexGV = entry.getValue();
            for (int j = 0; j < index; j++) {
                words[j] <<= 1;

                // Example: value 15 with groups 0–10 and 10–20 is added only to the second, if
                // contains treats the ranges that way.
                if (groupInfos[j].contains(value)) {
                    ((SmallGroupValueIndex) gindices[j]).ORINDEX(indexGV);
                }

            }
        }

        for (int j = 0; j < index; j++) {
            GroupValueIndex gindex = gindices[j];
            GroupRelationKey key = new GroupRelationKey(groupInfos[j], columnIndex, new BITableRelation[0]);
            // Stored weakly under a relation-free key, as in buildNumberGroups.
            groupIndexCache.putWeakValue(key, gindex);
            gindex = applyRelations(relations, gindices[j]);
            map.put(new GroupRelationKey(groupInfos[j], columnIndex, relations), gindex);
        }
        return map;
    }

    /**
     * Largest non-NaN value over the rows of gvi. The first non-NaN value seeds the result, so
     * all-negative columns work; if every row is NaN or gvi is empty, the accumulator keeps its
     * initial value from CalculatorTraversalAction.
     */
    @Override
    public double getMAXValue(GroupValueIndex gvi, int columnIndex) {
        final DoubleNIOReader reader = getNumberReader(columnIndex);
        CalculatorTraversalAction function = new CalculatorTraversalAction() {
            boolean first = true;

            @Override
            public void actionPerformed(int index) {
                double value = reader.get(index);
                // value == value is false only for NaN, so missing values are skipped.
                if (value == value) {
                    if (first) {
                        first = false;
                        sum = value;
                    } else {

                        sum = Math.max(sum, value);
                    }
                }
            }

            @Override
            public double getCalculatorValue() {
                return sum;
            }
        };

        gvi.Traversal(function);
        return function.getCalculatorValue();

    }

    /**
     * Smallest non-NaN value over the rows of gvi, seeded the same way as getMAXValue.
     */
    @Override
    public double getMINValue(GroupValueIndex gvi, int columnIndex) {
        final DoubleNIOReader reader = getNumberReader(columnIndex);
        CalculatorTraversalAction function = new CalculatorTraversalAction() {
            boolean first = true;

            @Override
            public void actionPerformed(int index) {
                double value = reader.get(index);
                if (value == value) {
                    if (first) {
                        first = false;
                        sum = value;
                    } else {
                        sum = Math.min(sum, value);
                    }
                }
            }

            @Override
            public double getCalculatorValue() {
                return sum;
            }
        };
        gvi.Traversal(function);
        return function.getCalculatorValue();
    }

    /**
     * Sum of the non-NaN values over the rows of gvi; NaN rows add nothing.
     */
    @Override
    public double getSUMValue(GroupValueIndex gvi, int columnIndex) {
        final DoubleNIOReader reader = getNumberReader(columnIndex);
        CalculatorTraversalAction function = new CalculatorTraversalAction() {

            @Override
            public void actionPerformed(int index) {
                double value = reader.get(index);
                if (value == value) {
                    sum = sum + value;
                }
            }

            @Override
            public double getCalculatorValue() {
                return sum;
            }
        };
        gvi.Traversal(function);
        return function.getCalculatorValue();
    }

    /**
     * Counts distinct non-null values over the rows of gvi; dates are compared as raw Long values
     * and strings exactly.
     */
    @Override
    public double getDistinctCountValue(GroupValueIndex gvi, final int columnIndex) {

        final Set s = new HashSet();
        gvi.Traversal(new SingleRowTraversalAction() {

            @Override
            public void actionPerformed(int row) {
                Object o = getRow(columnIndex, row);
                if (o != null) {
                    s.add(o);
                }
            }
        });
        return s.size();
    }

    /**
     * Builds the filter's bitmap once and reuses it for equal filters until the cache evicts or
     * releases it.
     */
    @Override
    public GroupValueIndex getFormulaFilterIndex(final FormulaFilter value) {
        return formulaFilterCache.get(value, new ValueCreater<GroupValueIndex>() {
            @Override
            public GroupValueIndex createNewObject() {
                return buildFormulaIndex(value);

            }
        });
    }

    /**
     * Without relations, the column's own generator builds the range bitmap. With relations,
     * loadLinkedGetter with needdata true returns the linked DateMapGenerator, whose cache entry
     * is reused across ranges.
     */
    @Override
    public GroupValueIndex getDateRangeFilterIndex(final ColumnKey key, final BITableRelation[] relations, final DateRange range) {
        final int columnIndex = key.getColumnIndex(this);
        if (relations.length == 0) {
            ensureColumnLoaded(getColumn()[columnIndex], columnIndex, 0, true);
            return dateGenerators[columnIndex].createGroupValueIndex(range.getStart(), range.getEnd());
        }
        return ((DateMapGenerator) loadLinkedGetter(key, relations, true)).createGroupValueIndex(range.getStart(), range.getEnd());
    }


    /**
     * Turns the filter's blocks into one formula starting with "=": target blocks become "$" plus
     * the column name and are bound to column positions, other blocks are copied as text. Each row
     * from 0 to rowCount − 1 is evaluated and packed into bits as in buildNullIndex. Example:
     * blocks price, ">", "10" give "=$price>10".
     */
    private GroupValueIndex buildFormulaIndex(FormulaFilter value) {
        BIFormulaCalculateTarget.Block[] block = value.getExpression();
        final Map<String, Integer> keyMap = new HashMap<>();
        StringBuffer formulaBuf = new StringBuffer("=");
        for (BIFormulaCalculateTarget.Block b : block) {
            if (b.isTarget()) {
                String key = b.getValue();
                int index = getColumnIndex(key);
                // Unknown column names are printed and left unbound, but still appear in the
                // formula text.
                if (index < 0) {
                    System.out.println("未找到原始列：" + key);
                } else {
                    Integer i = new Integer(index);
                    keyMap.put("$" + key, i);
                }
                formulaBuf.append("$" + key);
            } else {
                formulaBuf.append(b.getValue());
            }
        }
        final String formula = formulaBuf.toString();
        // One calculator is reused for every row; evalFormula resets its variables each time.
        final Calculator calculator = Calculator.createCalculator();
        long totalNumber = getRowCount();
        int tailCount = (int) (totalNumber % (long) WORD_BITS);
        int totalBlocks = (int) (totalNumber >> 6);
        if (tailCount != 0) {
            totalBlocks++;
        }
        final GroupValueIndex index = new SmallGroupValueIndex(totalNumber);
        long word = 0;
        for (int i = 0; i < totalNumber; i++) {
            boolean b = evaluateFormulaRow(calculator, formula, keyMap, i);
            word <<= 1;
            if (b) {
                word += 1;
            }
            if (((i + 1) & 63) == 0) {
                // Every 64th row stores its word at block i >> 6, as in buildNullIndex.
                index.addValueByIndex(i >> 6, word);
                word = 0;
            }
        }
        if (tailCount != 0) {
            index.addValueByIndex((int) (totalNumber >> 6), word);
            word = 0;
        }
        index.trim();
        if (tailCount != 0) {
            // Marks the unused positions of the last word, 64 − tailCount of them.
            index.setLastPositionValue(64 - tailCount);
        }
        return index;

    }

    /**
     * A Boolean result is used as it is; any other non-null result counts as true, and null,
     * including an evaluation error, as false. Example: a formula returning the number 0 counts as
     * true because it is not null.
     */
    private boolean evaluateFormulaRow(Calculator calculator, String formula, Map<String, Integer> keyMap, int i) {
        Object object = evalFormula(calculator, formula, keyMap, i);
        if (object instanceof Boolean) {
            return (Boolean) object;
        } else {
            return object != null;
        }
    }

    /**
     * Binds each column variable to this row's value before evaluating, with dates as
     * java.util.Date; a null value removes the variable so the previous row's value does not carry
     * over.
     */
    private Object evalFormula(Calculator calculator, String formula, Map<String, Integer> keyMap, int i) {
        for (Map.Entry<String, Integer> entry : keyMap.entrySet()) {
            String key = entry.getKey();
            Integer index = entry.getValue();
            if (index != null) {
                Object o = getRowValue(index, i);
                if (o != null) {
                    calculator.set(key, o);
                } else {
                    calculator.remove(key);
                }
            }
        }
        try {
            return calculator.eval(formula);
        } catch (UtilEvalError e) {
            // Evaluation errors become null, which evaluateFormulaRow treats as false.
            return null;
        }
    }


    /**
     * True when the column has as many groups as the table has rows; an unknown field gives false.
     * The group index may be built as a side effect.
     */
    @Override
    public boolean isDistinctColumn(BITableField field) {
        int columnIndex = getColumnIndex(field.getFieldName());
        if (columnIndex == -1) {
            return false;
        } else {
            if (getCollectionGetter(new ColumnIndexKey(columnIndex)).size() == getRowCount()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Whole-table maximum over visible rows, computed once per column and kept in maxValues.
     */
    @Override
    public double getMaxValue(ColumnKey key) {
        int columnIndex = key.getColumnIndex(this);
        if (maxValues.get(columnIndex) == null) {
            maxValues.put(columnIndex, getMAXValue(allShowIndex, columnIndex));
        }

        return maxValues.get(columnIndex);
    }

    /**
     * Whole-table minimum over visible rows, computed once per column and kept in minValues.
     */
    @Override
    public double getMinValue(ColumnKey key) {
        int columnIndex = key.getColumnIndex(this);
        if (minValues.get(columnIndex) == null) {
            minValues.put(columnIndex, getMINValue(allShowIndex, columnIndex));
        }

        return minValues.get(columnIndex);
    }

    /**
     * Largest raw date value as reported by the column's date reader.
     */
    @Override
    public long getMaxDate(ColumnKey key) {
        int columnIndex = key.getColumnIndex(this);
        ensureColumnLoaded(getColumn()[columnIndex], columnIndex, 0, true);
        return dateReaders[columnIndex].getMaxValue();
    }

    /**
     * Smallest raw date value as reported by the column's date reader.
     */
    @Override
    public long getMinDate(ColumnKey key) {
        int columnIndex = key.getColumnIndex(this);
        ensureColumnLoaded(getColumn()[columnIndex], columnIndex, 0, true);
        return dateReaders[columnIndex].getMinValue();
    }

    /**
     * Provider used for every relation lookup here; protected so a subclass can return another
     * one.
     */
    protected TableIndexProvider getTableSource() {
        return CubeIndexManager.getInstance();
    }

    /**
     * Rewrites group_length.fcube with the current count of every column, one per line in column
     * order; loadGroupCount reads it back.
     */
    private void writeGroupLengths() {
        List l = new ArrayList();
        for (int i = 0, length = getColumn().length; i < length; i++) {
            l.add(getGroupCount(i));
        }
        CubeFileUtils.writeValueListToFile(l, new File(dirPath, "group_length" + ".fcube"));
    }

    // one bit per row, 64 rows per word
    private class BitHolder {
        /**
         * Word of row bits being filled; the traversal action in buildNullIndex shifts it for each
         * row and stores it every 64 rows.
         */
        private long bits;
    }
}
