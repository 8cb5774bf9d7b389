/*
 * Static helpers shared by the cube engine, grouped into lookups, index building, searches and
 * bookkeeping. Lookups find business tables and packs through the pack manager and cube manager.
 * Index builders turn a column reader plus a sorted value list or a group map into one index per
 * value or group. The *Auto entry points choose between row-list indexes and 64-row bitmap words
 * from the distinct-value count and the average rows per value. Other helpers OR/AND
 * GroupValueIndex objects, search table relations depth-first, merge result trees, run a
 * page-merging cursor, shift date keys, move or map-copy cube files, and count configuration
 * changes between pack versions. Shared static state is two thread pools, a default group size and
 * a 16 MiB copy buffer size.
 */
package com.fr.bi.cube.engine.util;

import com.fr.base.FRContext;
import com.fr.base.TableData;
import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.aconfig.BIBusiPack;
import com.fr.bi.aconfig.BIBusiPackManager;
import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.aconfig.BIDataSourceManager;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.aconfig.BIMD5BusiTable;
import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.aconfig.BITableRelationKey;
import com.fr.bi.aconfig.BITableTranslater;
import com.fr.bi.aconfig.fieldrelation.BIFieldGroupRelation;
import com.fr.bi.aconfig.userInfo.BILoginUserInfo;
import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.util.write.ByteArrayWriter;
import com.fr.bi.cube.engine.filecache.FixedStringReader;
import com.fr.bi.cube.engine.filecache.GroupValueIndexReader;
import com.fr.bi.cube.engine.BIEngineUtils;
import com.fr.bi.cube.engine.CubeManager;
import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.build.CubeTableIndexCache;
import com.fr.bi.cube.engine.index.build.IndexFileWriter;
import com.fr.bi.cube.engine.index.build.TableIndexProvider;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.BrokenTraversalAction;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.IDGroupValueIndex;
import com.fr.bi.cube.engine.index.IntList;
import com.fr.bi.cube.engine.index.LargeGroupValueIndex;
import com.fr.bi.cube.engine.index.SingleRowTraversalAction;
import com.fr.bi.cube.engine.index.SmallGroupValueIndex;
import com.fr.bi.cube.engine.index.SortNIOReadDoubleList;
import com.fr.bi.cube.engine.index.SortNIOReadStringList;
import com.fr.bi.cube.engine.index.TraversalAction;
import com.fr.bi.cube.engine.index.base.DateKey;
import com.fr.bi.cube.engine.index.base.DirectTableConnection;
import com.fr.bi.cube.engine.index.collection.CubeCollectionGetter;
import com.fr.bi.cube.engine.newio.read.DoubleNIOReader;
import com.fr.bi.cube.engine.report.detail.ConnectionRowGetter;
import com.fr.bi.cube.engine.report.detail.DetailExecutor;
import com.fr.bi.cube.engine.result.CrossHeader;
import com.fr.bi.cube.engine.result.CrossNode;
import com.fr.bi.cube.engine.result.DiskBaseRootNode;
import com.fr.bi.cube.engine.result.NewCrossRoot;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.store.GroupKey;
import com.fr.bi.cube.engine.store.MergePageProvider;
import com.fr.bi.cube.engine.store.PageProvider;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.data.BIAbstractFieldDefine;
import com.fr.bi.data.BIFieldDefine;
import com.fr.bi.data.BITableField;
import com.fr.bi.data.BITableKey;
import com.fr.bi.data.db.BITable;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.report.data.BINameTargetAndDimension;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.filter.value.FilterValue;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.report.widget.BIChartDefine;
import com.fr.bi.web.fs.FBIConfig;
import com.fr.data.core.db.dialect.OracleDialect;
import com.fr.data.impl.EmbeddedTableData;
import com.fr.general.ComparatorUtils;
import com.fr.general.DateUtils;
import com.fr.general.data.DataModel;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.stable.ArrayUtils;
import com.fr.stable.Primitive;
import com.fr.stable.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cube 引擎的通用工具方法
 */
public class CubeEngineUtils {

    /**
     * Looks up the final version of the named pack. A missing pack gives null; otherwise the
     * result is whatever that pack returns for the connection, schema and table name.
     */
    public static BIAbstractBusiTable findTableInPackage(String pack, String md5ConnectionName, String schema, String tableName) {
        BIBusiPack busiPack = BIInterfaceAdapter.getBIBusiPackManager().getFinalVersionOfPackByName(pack);
        if (busiPack != null) {
            BIAbstractBusiTable table = busiPack.getTableByConnectionNameAndTableName(md5ConnectionName, schema, tableName);
            return table;
        }
        return null;
    }

    /**
     * Every key is optional here. An absent key stays null and is passed through to
     * findTableInPackage as null.
     */
    public static BIAbstractBusiTable findTableByJson(JSONObject jo) throws JSONException {
        String packageName = null, connectionName = null, schema = null, tableName = null;
        if (jo.has("package_name")) {
            packageName = jo.getString("package_name");
        }

        if (jo.has("connection_name")) {
            connectionName = jo.getString("connection_name");
        }
        if (jo.has("schema_name")) {
            schema = jo.getString("schema_name");
        }

        // md5_table_name is preferred, and table_name is read only when it is absent.
        if (jo.has("md5_table_name")) {
            tableName = jo.getString("md5_table_name");
        } else if (jo.has("table_name")) {
            tableName = jo.getString("table_name");
        }

        return findTableInPackage(packageName, connectionName, schema, tableName);
    }

    /**
     * Strict variant: package_name, connection_name and, when md5_table_name is absent, table_name
     * are read with getString without a has() check, so their absence is left to getString to
     * report. Only schema_name may be missing.
     */
    public static BIAbstractBusiTable findTableByJsonStrict(JSONObject jo) throws JSONException {
        String packageName = null, connectionName = null, schema = null, tableName = null;
        packageName = jo.getString("package_name");
        connectionName = jo.getString("connection_name");
        schema = jo.has("schema_name") ? jo.getString("schema_name") : null;
        tableName = jo.has("md5_table_name") ? jo.getString("md5_table_name") : jo.getString("table_name");
        return findTableInPackage(packageName, connectionName, schema, tableName);
    }

    /**
     * 从配置文件里找
     *
     * @param md5ConnectionName 连接的MD5
     * @param schema            schema
     * @param tableName         表名
     * @param dbLink            dbLink
     * @return 找到返回表，否则返回null
     */
    public static BIAbstractBusiTable findDesignTableInPack(String md5ConnectionName, String schema, String tableName, String dbLink, BIDesignSessionIDInfo idInfo) {
        // The dbLink is used only to build the key for asking which packs hold the table. The
        // per-pack lookup below uses connection, schema and table name only.
        BITableKey key = new BITableKey(md5ConnectionName, schema, tableName, dbLink);
        Iterator iterator = CubeManager.getCubeManager().getPackageNameIterator(key);

        while (iterator.hasNext()) {

            String pack = (String) iterator.next();

            // The first non-null pack the session may design with decides the result, even if the
            // table lookup inside it returns null; later packs are not tried.
            if (pack != null && idInfo.isPackAvailableForDesign(pack)) {
                return findTableInPackage(pack, md5ConnectionName, schema, tableName);
            }
        }

        return null;
    }

    /**
     * 从配置文件里找
     *
     * @param pack         业务包名称
     * @param connectionID 连接的ID
     * @param schema       schema
     * @param tableName    表名
     * @param dbLink       dbLink
     * @return 找到返回表，否则返回null
     */
    public static BIAbstractBusiTable findDesignTableByPackName(String pack, String connectionID, String schema, String tableName, String dbLink, BIDesignSessionIDInfo idInfo) {
        // An empty pack name or the literal text "null" falls back to searching every
        // design-available pack.
        if (StringUtils.isEmpty(pack) || ComparatorUtils.equals(pack, "null")) {
            return findDesignTableInPack(connectionID, schema, tableName, dbLink, idInfo);
        }
        BITableKey key = new BITableKey(connectionID, schema, tableName, dbLink);
        Iterator iterator = CubeManager.getCubeManager().getPackageNameIterator(key);

        while (iterator.hasNext()) {

            String packName = (String) iterator.next();

            // The named pack must also be yielded by the iterator for this key and be available to
            // the session. A pack that exists but is not registered for the key gives null.
            if (packName != null && ComparatorUtils.equals(packName, pack) && (idInfo.isPackAvailableForDesign(packName))) {
                return findTableInPackage(packName, connectionID, schema, tableName);
            }
        }

        return null;
    }

    /**
     * 构建使用的线程池，让这些任务并发进行
     */
    private static final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(BIBaseConstant.THREADPOOLSIZE);
    /**
     * Unbounded pool used for cube tasks. Detail tasks use the fixed pool above, so at most
     * THREADPOOLSIZE of them run at once and the rest queue.
     */
    private static final ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    /**
     * 索引中1的个数超过该值时，按位合并成SmallGroupValueIndex
     */
    private static final int BIT_INDEX_THRESHOLD = 1024;

    /**
     * Returned by getDefaultGroupSize for every row count.
     */
    private static int defaultGroupSize = 32;

    /**
     * 并发调用多个Cube任务
     *
     * @param t 多个Cube任务
     * @return 执行结果
     */
    public static List invokeAllCubeTasks(Collection t) throws InterruptedException {
        // invokeAll blocks until every task has finished and returns the Futures in the
        // collection's iteration order. Each task gets a new thread when no idle one is available.
        return cachedThreadPool.invokeAll(t);
    }

    /**
     * 并发调用多个明细任务
     *
     * @param t 多个明细任务
     * @return 执行结果
     */
    public static List invokeAllDetailTasks(Collection t) throws InterruptedException {
        // Blocks until all detail tasks finish. Tasks beyond the pool size wait for a free thread.
        return fixedThreadPool.invokeAll(t);
    }

    /**
     * 判断一个tableKey是否属于多个业务包
     *
     * @param key    表
     * @param packs  业务包
     * @param fstSrc 登录用户信息
     * @return 存在则返回true
     */
    public static boolean containsTableKey(BITableKey key, BIBusiPack[] packs, BILoginUserInfo fstSrc) {
        // A null pack array returns false at once, without consulting the login user's table key.
        if (packs == null) {
            return false;
        }
        for (BIBusiPack p : packs) {
            if (p != null) {
                Iterator iterator = p.getConnectionIterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, BIAbstractBusiTable[]> entry = (Map.Entry<String, BIAbstractBusiTable[]>) iterator.next();
                    String connectionName = entry.getKey();
                    BIAbstractBusiTable[] tables = entry.getValue();
                    // Each entry maps a connection name to its tables. For every table a key is
                    // rebuilt from that connection plus the table's schema, md5 name and dbLink.
                    int i = 0, len = tables.length;
                    for (; i < len; i++) {
                        String md5TableName = tables[i].getMd5TableName();
                        String schema = tables[i].getSchema();
                        String dbLink = tables[i].getDBLink();
                        BITableKey ncKey = new BITableKey(connectionName, schema, md5TableName, dbLink);
                        // A match is decided by comparing hashCode() values, not by equals().
                        if (key.hashCode() == ncKey.hashCode()) {
                            return true;
                        }
                    }
                }
            }
        }
        // The login user's own table key is checked last, after no pack matched.
        if (fstSrc != null && fstSrc.getTableKey() != null) {
            if (key.hashCode() == fstSrc.getTableKey().hashCode()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 两两比较，保留能关联到的表，直到只剩一个
     *
     * @param keys 表
     * @return 剩下的表
     */
    public static BITableKey pickRelatedTableKey(ArrayList<BITableKey> keys) {
        // An empty list gives null. The caller's list is reduced in place to a single element.
        if (keys.isEmpty()) {
            return null;
        }

        // Each round keeps the element at index 1 when a relation path exists from keys[0] to
        // keys[1], and otherwise drops it. Example: [A,B,C] with a path A→B but none B→C becomes
        // [B,C], then [B]. Result: B.
        while (keys.size() != 1) {
            // The argument order makes the search start at keys.get(0) and end on keys.get(1),
            // since getRelationPathsBetween walks from its second argument to its first.
            boolean opt = getRelationPathsBetween(keys.get(1), keys.get(0)) != null;
            if (opt) {
                keys.remove(0);
            } else {
                keys.remove(1);
            }
        }

        return keys.get(0);
    }

    /**
     * 计算页的数量, 每页的记录数是2的shift次方
     *
     * @param rowCount 多少行
     * @param shift  每页记录数的2的幂
     * @return 页数目
     */
    public static int calcPageCount(long rowCount, int shift) {
        // Zero rows still gives one page. Example: 1000 rows, shift 8 (256 rows per page):
        // (999>>8)+1 = 4 pages. Exactly 1024 rows: (1023>>8)+1 = 4.
        return (int) (rowCount == 0 ? 1 : ((rowCount - 1) >> shift) + 1);
    }

    /**
     * 合并列的排序.
     *
     * @param columnKeys1 列1
     * @param columnKeys2 列2
     * @return 合列后的列顺序
     */
    public static ColumnKey[] mergeColumnKeys(ColumnKey[] columnKeys1, ColumnKey[] columnKeys2) {
        // The same non-null array passed twice yields a shallow clone of it, so callers may change
        // the returned array.
        if (columnKeys1 == columnKeys2 && columnKeys1 != null) {
            return columnKeys1.clone();
        }
        // A null or empty first array yields a clone of the second, or an empty array when the
        // second is null.
        if (columnKeys1 == null || columnKeys1.length == 0) {
            if (columnKeys2 == null) {
                return new ColumnKey[0];
            }
            return columnKeys2.clone();
        }
        if (columnKeys2 == null || columnKeys2.length == 0) {
            return columnKeys1.clone();
        }
        // Keeps the first array's order, including any duplicates it holds, then appends members
        // of the second not already present by equals(). Cost grows as n×m.
        List list = new ArrayList();
        for (ColumnKey c : columnKeys1) {
            list.add(c);
        }
        for (ColumnKey c : columnKeys2) {
            if (!list.contains(c)) {
                list.add(c);
            }
        }
        return (ColumnKey[]) list.toArray(new ColumnKey[list.size()]);
    }

    /**
     * 合并两个IntList，去掉重复值
     *
     * @param a 一个
     * @param b 另一个
     * @return 合并结果
     */
    public static IntList mergeIntLists(IntList a, IntList b) {
        // Both null, or an empty first with a null second, gives null. Every other early exit
        // returns a clone, so the inputs are never returned themselves.
        try {
            if (a == b && a != null) {
                return (IntList) a.clone();
            }
            if (a == null || a.size() == 0) {
                if (b == null) {
                    return null;
                }
                return (IntList) b.clone();
            }
            if (b == null || b.size() == 0) {
                return (IntList) a.clone();
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        IntList list = null;
        try {
            list = (IntList) a.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // Values of b are appended in b's order when IntList.contain finds them absent. The result
        // is not sorted, and duplicates already in a remain.
        int i = 0, len = b.size();
        for (; i < len; i++) {
            int value = b.get(i);
            if (!list.contain(value)) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * 合并数组.
     *
     * @param strings1 数组1
     * @param strings2 数组2
     * @return 合并后的数组
     */
    public static String[] mergeStringArrays(String[] strings1, String[] strings2) {
        // An empty or null second array returns the first array itself, not a copy. Otherwise
        // strings1 must be non-null, because its length is read.
        if (ArrayUtils.isEmpty(strings2)) {
            return strings1;
        }
        // First-array order is kept, and unseen second-array strings follow in their order.
        List list = new ArrayList(strings1.length);
        for (String s : strings1) {
            list.add(s);
        }
        int i = 0, len = strings2.length;
        for (; i < len; i++) {
            if (!list.contains(strings2[i])) {
                list.add(strings2[i]);
            }
        }
        return (String[]) list.toArray(new String[0]);
    }


    /**
     * 构建分组索引
     * 遍历每一行，把属于某一组的行号记下，再为每一组生成GroupValueIndex
     *
     * @param auCallBack           索引写文件器
     * @param string2IndexSumCache 分组到行号的映射
     * @param columnOrder          值到分组的映射
     * @param reader               值读取器
     * @param rowCount             行数
     */
    private static void buildGroupIndexes(ByteArrayWriter auCallBack, TreeMap<String, IntList> string2IndexSumCache, Map columnOrder, FixedStringReader reader, long rowCount, boolean isSmall) {
        // Each row's raw value is mapped through columnOrder to its group name. Rows with a null
        // value, or a value absent from columnOrder, belong to no group. Every group name the map
        // can produce must already have an IntList in string2IndexSumCache, or get(str) yields
        // null.
        for (int i = 0; i < rowCount; i++) {
            String str = reader.get(i);
            if (str != null) {
                str = (String) columnOrder.get(str);
                if (str != null) {
                    string2IndexSumCache.get(str).add(i);
                }
            }
        }
        // Group i in the TreeMap's sorted key order is written at position i. small selects
        // IDGroupValueIndex built from the row array; otherwise LargeGroupValueIndex is used.
        if (isSmall) {

            int i = 0;
            for (Map.Entry<String, IntList> entry : string2IndexSumCache.entrySet()) {
                IntList array = entry.getValue();
                auCallBack.add(i++, new IDGroupValueIndex(array.toArray(), rowCount).getBytes());
            }
        } else {
            int i = 0;
            for (Iterator<Map.Entry<String, IntList>> itr = string2IndexSumCache.entrySet().iterator(); itr.hasNext(); i++) {
                auCallBack.add(i, LargeGroupValueIndex.createLargeGroupValueIndex(rowCount, itr.next().getValue().toArray()).getBytes());
            }
        }
        string2IndexSumCache = null;
    }

    /**
     * Number of rows buffered before one batched sor.indexOf call in the list-based builders.
     */
    private static int defaultBatchSize() {
        return 1000;
    }

    /**
     * 构建字符串的分组索引.
     *
     * @param auCallBack 索引写文件器
     * @param sor        排序器
     * @param reader     值读取器
     * @param rowCount   表的行数
     */
    private static void buildStringIndexes(ByteArrayWriter auCallBack, SortNIOReadStringList sor, FixedStringReader reader, long rowCount, boolean small) {
        // l[k] gathers the row numbers whose value sits at sorted position k in sor.
        int size = sor.size();
        IntList[] l = new IntList[size];
        int lastIndex = 0;
        int[] optimize = new int[defaultBatchSize()];
        List<String> array = new ArrayList<String>(optimize.length);
        // Non-null values and their row numbers are buffered. With 2500 non-null rows the batch is
        // resolved at rows 999, 1999 and 2499, so indexOf runs three times instead of 2500.
        for (int i = 0; i < rowCount; i++) {
            String val = reader.get(i);
            if (val != null) {
                optimize[lastIndex] = i;
                array.add(val);
                lastIndex++;
            }
            // 攒够一批或到最后一行时批量查找值的序号
            if (lastIndex >= optimize.length || i + 1 >= rowCount) {
                // One lookup returns the sorted positions for the whole batch, aligned with
                // optimize. The flush also runs at the last row when the batch is empty, and then
                // does nothing.
                int[] order = sor.indexOf(array.toArray(new String[array.size()]));
                for (int j = 0; j < lastIndex; j++) {
                    int ext = optimize[j];
                    int order2 = order[j];
                    // Lists are created lazily, starting with capacity 1.
                    if (l[order2] == null) {
                        l[order2] = new IntList(1);
                    }
                    l[order2].add(ext);
                }
                lastIndex = 0;
                array.clear();
            }
        }
        // Every position in sor is dereferenced here, so each sorted value is assumed to occur in
        // at least one row.
        if (small) {
            for (int i = 0; i < size; i++) {
                IntList list = l[i];
                auCallBack.add(i, new IDGroupValueIndex(list.toArray(), rowCount).getBytes());
            }
        } else {
            for (int i = 0; i < size; i++) {
                auCallBack.add(i, LargeGroupValueIndex.createLargeGroupValueIndex(rowCount, l[i].toArray()).getBytes());
            }
        }
        l = null;
    }

    /**
     * 构建数字索引.
     *
     * @param auCallBack 字节写文件器
     * @param sor        排序器
     * @param reader     数字读取器
     * @param rowCount   行数
     */
    private static void buildDoubleIndexes(ByteArrayWriter auCallBack, SortNIOReadDoubleList sor, DoubleNIOReader reader, long rowCount, boolean small) {
        // Same batching as buildStringIndexes, with NaN standing for a missing numeric value
        // instead of null.
        int size = sor.size();
        IntList[] l = new IntList[size];
        int lastIndex = 0;
        int[] optimize = new int[defaultBatchSize()];
        List<Double> array = new ArrayList<Double>(optimize.length);
        for (int i = 0; i < rowCount; i++) {
            // A row whose value reads as NaN is treated like a null string and goes to no index.
            double val = reader.get(i).doubleValue();
            if (!Double.isNaN(val)) {
                optimize[lastIndex] = i;
                array.add(val);
                lastIndex++;
            }
            // 攒够一批或到最后一行时批量查找值的序号
            if (lastIndex >= optimize.length || i + 1 >= rowCount) {
                // Resolves the sorted positions of the buffered doubles in one call, aligned with
                // the row numbers in optimize.
                int[] order = sor.indexOf(array.toArray(new Double[array.size()]));
                for (int j = 0; j < lastIndex; j++) {
                    int ext = optimize[j];
                    int order2 = order[j];
                    if (l[order2] == null) {
                        l[order2] = new IntList(1);
                    }
                    l[order2].add(ext);
                }
                lastIndex = 0;
                array.clear();
            }
        }
        // Each sorted value must have at least one row, since l[i] is used without a null check.
        if (small) {
            for (int i = 0; i < size; i++) {
                IntList list = l[i];
                auCallBack.add(i, new IDGroupValueIndex(list.toArray(), rowCount).getBytes());
            }
        } else {
            for (int i = 0; i < size; i++) {
                auCallBack.add(i, LargeGroupValueIndex.createLargeGroupValueIndex(rowCount, l[i].toArray()).getBytes());
            }
        }
        l = null;
    }

    /**
     * 按位构建分组索引.
     *
     * @param auCallBack           字节写文件器
     * @param string2IndexSumCache 分组
     * @param columnOrder          值到分组的映射
     * @param reader               取值器
     * @param rowCount             行数
     */
    private static void buildSparseGroupIndexes(ByteArrayWriter auCallBack, TreeMap<String, IntList> string2IndexSumCache, Map columnOrder, FixedStringReader reader, long rowCount) {
        // sv gives each group its position in TreeMap key order, the same positions
        // buildGroupIndexes writes to.
        TreeMap<String, Integer> sv = new TreeMap<String, Integer>();
        int v = 0;
        for (Iterator<String> itr = string2IndexSumCache.keySet().iterator(); itr.hasNext(); ) {
            sv.put(itr.next(), v++);
        }
        int capacity = sv.size();

        // len is the count of 64-bit words. Example: 130 rows → remainder 2, len = 2 + 1 = 3
        // words.
        long remainder = rowCount % 64, len = rowCount >> 6;

        if (remainder != 0) {
            len++;
        }

        // One bitmap per group, each presized to len words for rowCount rows.
        GroupValueIndex[] resultArray = BIEngineUtils.createByValues(capacity, (int) len, rowCount);
        long[] indexValues = new long[capacity];

        // For every row, all capacity accumulators shift left one bit, and then the row's group
        // gets its low bit set. After 64 rows the earliest row of the word sits in the most
        // significant bit. The cost is capacity operations per row.
        for (int i = 0; i < rowCount; i++) {
            // 记下一排的二进制
            for (int j = 0; j < capacity; j++) {
                indexValues[j] <<= 1;
            }

            String str = reader.get(i);
            if (str != null) {
                str = (String) columnOrder.get(str);
                if (str != null) {
                    // 对应位置的二进制加1
                    indexValues[sv.get(str)] += 1;
                }
            }

            // After each 64th row (i = 63, 127, …) word i>>6 is stored for every group and the
            // accumulators are cleared.
            if (((i + 1) & 63) == 0) {
                int index = (i >> 6);
                for (int j = 0; j < capacity; j++) {
                    resultArray[j].addValueByIndex(index, indexValues[j]);
                    indexValues[j] = 0;
                }
            }
        }
        // Leftover rows fill word rowCount>>6. Their bits occupy only the low remainder positions,
        // because they received fewer than 64 shifts.
        if (remainder != 0) {
            int index = (int) (rowCount >> 6);
            for (int j = 0; j < capacity; j++) {
                resultArray[j].addValueByIndex(index, indexValues[j]);
                indexValues[j] = 0;
            }
        }

        for (int i = 0; i < capacity; i++) {
            resultArray[i].trim();
        }

        // Passes the count of unused bit positions in the last word. Example: 130 rows → remainder
        // 2 → 62.
        if (remainder != 0) {
            for (int i = 0; i < capacity; i++) {
                resultArray[i].setLastPositionValue(64 - (int) remainder);
            }
        }
        for (int i = 0; i < capacity; i++) {
            auCallBack.add(i, resultArray[i].getBytes());
        }

        string2IndexSumCache = null;
    }

    /**
     * 根据排序按位构建字符串索引
     *
     * @param auCallBack 字节写文件器
     * @param sor        排序器
     * @param reader     值读取器
     * @param rowCount   行数
     */
    private static void buildStringBitIndexes(ByteArrayWriter auCallBack, SortNIOReadStringList sor, FixedStringReader reader, long rowCount) {
        // Same word layout as buildSparseGroupIndexes, but the bit position comes from sor. The
        // lookup is one indexOf call per row, not per batch.
        int capacity = sor.size();
        long remainder = rowCount % 64, len = rowCount >> 6;

        if (remainder != 0) {
            len++;
        }

        GroupValueIndex[] resultArray = BIEngineUtils.createByValues(capacity, (int) len, rowCount);
        long[] indexValues = new long[capacity];

        for (int i = 0; i < rowCount; i++) {
            // 记下一排的二进制
            for (int j = 0; j < capacity; j++) {
                indexValues[j] <<= 1;
            }

            // A null value leaves the row's bit cleared in every accumulator.
            String str = reader.get(i);
            if (str != null) {
                // 对应位置的二进制加1
                indexValues[sor.indexOf(new String[]{str})[0]] += 1;
            }

            if (((i + 1) & 63) == 0) {
                int index = (i >> 6);
                for (int j = 0; j < capacity; j++) {
                    resultArray[j].addValueByIndex(index, indexValues[j]);
                    indexValues[j] = 0;
                }
            }
        }
        if (remainder != 0) {
            int index = (int) (rowCount >> 6);
            for (int j = 0; j < capacity; j++) {
                resultArray[j].addValueByIndex(index, indexValues[j]);
                indexValues[j] = 0;
            }
        }

        for (int i = 0; i < capacity; i++) {
            resultArray[i].trim();
        }

        if (remainder != 0) {
            for (int i = 0; i < capacity; i++) {
                resultArray[i].setLastPositionValue(64 - (int) remainder);
            }
        }
        for (int i = 0; i < capacity; i++) {
            auCallBack.add(i, resultArray[i].getBytes());
        }
    }

    /**
     * 按位构建数字索引.
     *
     * @param auCallBack 字节写文件器
     * @param sor        排序器
     * @param reader     数字读取器
     * @param rowCount   行数
     */
    private static void buildDoubleBitIndexes(ByteArrayWriter auCallBack, SortNIOReadDoubleList sor, DoubleNIOReader reader, long rowCount) {
        // Numeric twin of buildStringBitIndexes. NaN leaves the row unset in every value's bitmap.
        int capacity = sor.size();
        long remainder = rowCount % 64, len = rowCount >> 6;

        if (remainder != 0) {
            len++;
        }

        GroupValueIndex[] resultArray = BIEngineUtils.createByValues(capacity, (int) len, rowCount);
        long[] indexValues = new long[capacity];

        for (int i = 0; i < rowCount; i++) {
            // 记下一排的二进制
            for (int j = 0; j < capacity; j++) {
                indexValues[j] <<= 1;
            }

            // The value's sorted position selects which accumulator receives this row's bit.
            double v = reader.get(i).doubleValue();
            if (!Double.isNaN(v)) {
                // 对应位置的二进制加1
                indexValues[sor.indexOf(new Double[]{v})[0]] += 1;
            }


            if (((i + 1) & 63) == 0) {
                int index = (i >> 6);
                for (int j = 0; j < capacity; j++) {
                    resultArray[j].addValueByIndex(index, indexValues[j]);
                    indexValues[j] = 0;
                }
            }
        }

        if (remainder != 0) {
            int index = (int) (rowCount >> 6);
            for (int j = 0; j < capacity; j++) {
                resultArray[j].addValueByIndex(index, indexValues[j]);
                indexValues[j] = 0;
            }
        }

        for (int i = 0; i < capacity; i++) {
            resultArray[i].trim();
        }

        if (remainder != 0) {
            for (int i = 0; i < capacity; i++) {
                resultArray[i].setLastPositionValue(64 - (int) remainder);
            }
        }
        for (int i = 0; i < capacity; i++) {
            auCallBack.add(i, resultArray[i].getBytes());
        }
    }

    /**
     * 根据实际数据选择使用bit方式还是非bit构建索引
     *
     * @param auCallBack 写索引的byte writer
     * @param sor        排序对象
     * @param reader     数字读取器
     * @param rowCount   行数
     */
    public static void buildDoubleIndexesAuto(ByteArrayWriter auCallBack, SortNIOReadDoubleList sor, DoubleNIOReader reader, long rowCount) {
        // With no distinct values, nothing is written.
        int size = sor.size();
        if(size == 0){
            return;
        }
        // Integer average of rows per distinct value. Example: 10000 rows over 4000 values → avg
        // 2, so the list path writes IDGroupValueIndex. Over 100 values → avg 100 →
        // LargeGroupValueIndex. judgeSize alone decides between the list path and the bitmap path.
        int avg = (int) (rowCount / size);
        // 平均每个值的行数小于3时用IDGroupValueIndex
        if (BIBaseUtils.judgeSize(size, avg)) {
            buildDoubleIndexes(auCallBack, sor, reader, rowCount, avg < 3);
        } else {
            buildDoubleBitIndexes(auCallBack, sor, reader, rowCount);
        }
    }

    /**
     * 根据实际数据选择使用bit方式还是非bit构建索引
     *
     * @param auCallBack 写索引的byte writer
     * @param sor        排序对象
     * @param reader     字符串读取器
     * @param rowCount   行数
     */
    public static void buildStringIndexesAuto(ByteArrayWriter auCallBack, SortNIOReadStringList sor, FixedStringReader reader, long rowCount) {
        // With zero distinct strings the writer receives nothing.
        int size = sor.size();
        if(size == 0){
            return;
        }
        // Same choice as buildDoubleIndexesAuto: judgeSize picks list or bitmap, and avg < 3 picks
        // the ID form within the list path.
        int avg = (int) (rowCount / size);
        if (BIBaseUtils.judgeSize(size, avg)) {
            buildStringIndexes(auCallBack, sor, reader, rowCount, avg < 3);
        } else {
            buildStringBitIndexes(auCallBack, sor, reader, rowCount);
        }
    }

    /**
     * 根据实际数据选择使用bit方式还是非bit构建索引
     *
     * @param auCallBack 写索引的byte writer
     * @param tim        分组
     * @param rowCount   行数
     */
    public static void buildGroupIndexesAuto(ByteArrayWriter auCallBack, TreeMap<String, IntList> tim, BIFieldGroupRelation fieldGroupRelation, FixedStringReader reader, long rowCount) {
        // size counts groups, not raw values, so the average is rows per group.
        int size = tim.size();
        if(size == 0){
            return;
        }
        int avg = (int) (rowCount / size);
        if (BIBaseUtils.judgeSize(size, avg)) {
            // A value-to-group map is built from fieldGroupRelation on each call and handed to
            // whichever builder is chosen.
            buildGroupIndexes(auCallBack, tim, fieldGroupRelation.createValueKeyMap(), reader, rowCount, avg < 3);
        } else {
            buildSparseGroupIndexes(auCallBack, tim, fieldGroupRelation.createValueKeyMap(), reader, rowCount);
        }
    }

    /**
     * 把map写到file里面.
     *
     * @param values 集合
     * @param file     文件
     * @throws Exception
     */
    public static void writeMapToFile(File file, Map values) throws Exception {
        // Creates an empty file first when missing. The parent directory must already exist, or
        // createNewFile throws IOException.
        if (!file.exists()) {
            file.createNewFile();
        }
        // Writing the map's contents is left wholly to IndexFileWriter.
        IndexFileWriter.writeValueListToFile(values, file);
    }

    /**
     * 根据分组创建索引.
     * 把每一行的值对应到分组的索引，再把这些索引或起来
     *
     * @param gvi              分组的记录
     * @param indexCache       索引缓存
     * @param indexOfDimension 维度索引
     * @param collectionGetter 分组获取
     * @param rowCount         行数
     * @return 索引
     */
    public static GroupValueIndex filterByCollection(GroupValueIndex gvi, final CubeTableIndexCache indexCache, final int indexOfDimension, final CubeCollectionGetter collectionGetter, long rowCount) {
        // The strategy depends on how many rows gvi selects. Above 1024 it ORs row by row into one
        // SmallGroupValueIndex; otherwise it collects the per-batch group indexes and ORs them in
        // bounded groups.
        if (gvi.get1PostionCount() > BIT_INDEX_THRESHOLD) {
            long remainder = rowCount % 64, len = rowCount >> 6;

            if (remainder != 0) {
                len++;
            }
            // The result bitmap covers all rowCount rows. Each selected row's group index is ORed
            // into it.
            final SmallGroupValueIndex result = new SmallGroupValueIndex(rowCount);
            gvi.Traversal(new SingleRowTraversalAction() {
                @Override
                public void actionPerformed(int row) {
                    // A one-element key per row. The row's dimension value is read from the cache
                    // and mapped to its group index.
                    Object[] x = collectionGetter.createKey(1);
                    x[0] = indexCache.getRow(indexOfDimension, row);
                    Object[] groups = collectionGetter.get(x);
                    result.ORINDEX((GroupValueIndex) groups[0]);
                }

            });
            return result;
        } else {
            // 大索引和小索引分开收集，每攒够一批就合并一次
            final ArrayList<LargeGroupValueIndex> largeArray = new ArrayList<LargeGroupValueIndex>();
            final ArrayList<SmallGroupValueIndex> smallArray = new ArrayList<SmallGroupValueIndex>();
            // This traversal hands over arrays of row numbers, so the dimension values are looked
            // up and the getter is called once per array.
            gvi.Traversal(new TraversalAction() {
                @Override
                public void actionPerformed(int[] row) {
                    Object[] x = collectionGetter.createKey(row.length);
                    for (int i = 0; i < row.length; i++) {
                        x[i] = indexCache.getRow(indexOfDimension, row[i]);
                    }
                    Object[] groups = collectionGetter.get(x);

                    for (int i = 0; i < groups.length; i++) {
                        GroupValueIndex index = (GroupValueIndex) groups[i];
                        if (index != null) {
                            // IDGroupValueIndex is converted to the large form, so only two kinds
                            // of list need ORing.
                            if (index instanceof LargeGroupValueIndex) {
                                largeArray.add((LargeGroupValueIndex) index);
                            } else if (index instanceof IDGroupValueIndex) {
                                largeArray.add(((IDGroupValueIndex) index).createLargeGroupValueIndex());
                            } else {
                                smallArray.add((SmallGroupValueIndex) index);
                            }
                            // When either list passes 100 entries, both are ORed into one index,
                            // which goes back into the lists. This bounds how many indexes are
                            // held at once.
                            if (largeArray.size() > 100 || smallArray.size() > 100) {
                                GroupValueIndex idx = orIndexes(largeArray, smallArray);
                                largeArray.clear();
                                smallArray.clear();
                                if (idx instanceof LargeGroupValueIndex) {
                                    largeArray.add((LargeGroupValueIndex) idx);

                                } else if (index instanceof IDGroupValueIndex) {
                                    largeArray.add(((IDGroupValueIndex) idx).createLargeGroupValueIndex());
                                } else {
                                    smallArray.add((SmallGroupValueIndex) idx);
                                }

                            }
                        }
                    }
                }
            });
            // Leftover indexes from the last partial batch are ORed into the result.
            return orIndexes(largeArray, smallArray);
        }
    }

    /**
     * 过滤到新的gvi
     *
     * @param gvi      原索引
     * @param rowCount 行数
     * @param reader   gvi文件读取器
     * @return 新的索引
     */
    public static GroupValueIndex remapIndex(GroupValueIndex gvi, long rowCount, final GroupValueIndexReader reader) {
        // A null gvi returns null. Otherwise the result is the OR of the index that reader holds
        // for each selected row.
        GroupValueIndex ret = null;
        if (gvi != null) {
            // Same split as filterByCollection: more than 1024 selected rows are ORed one by one
            // into a single SmallGroupValueIndex.
            if (gvi.get1PostionCount() > BIT_INDEX_THRESHOLD) {

                long remainder = rowCount % 64, len = rowCount >> 6;

                if (remainder != 0) {
                    len++;
                }
                final SmallGroupValueIndex smallIndex = new SmallGroupValueIndex(rowCount);
                gvi.Traversal(new SingleRowTraversalAction() {
                    @Override
                    public void actionPerformed(int row) {
                        // The index stored for this row in the reader is ORed into the
                        // accumulating bitmap.
                        smallIndex.ORINDEX(reader.get(row));
                    }

                });
                ret = (GroupValueIndex) smallIndex;
            } else {
                final ArrayList<LargeGroupValueIndex> largeArray = new ArrayList<LargeGroupValueIndex>();
                final ArrayList<SmallGroupValueIndex> smallArray = new ArrayList<SmallGroupValueIndex>();
                // Batched path. Per-row indexes go into the large or small list by type, and null
                // entries are skipped.
                gvi.Traversal(new TraversalAction() {
                    @Override
                    public void actionPerformed(int[] rows) {
                        for (int i = 0; i < rows.length; i++) {
                            GroupValueIndex index = reader.get(rows[i]);
                            if (index != null) {
                                if (index instanceof LargeGroupValueIndex) {
                                    largeArray.add((LargeGroupValueIndex) index);
                                } else if (index instanceof IDGroupValueIndex) {
                                    largeArray.add(((IDGroupValueIndex) index).createLargeGroupValueIndex());
                                } else {
                                    smallArray.add((SmallGroupValueIndex) index);
                                }
                                // When either list passes 100 entries it is collapsed to one index
                                // by orIndexes, so memory stays bounded.
                                if (largeArray.size() > 100 || smallArray.size() > 100) {
                                    GroupValueIndex idx = orIndexes(largeArray, smallArray);
                                    largeArray.clear();
                                    smallArray.clear();
                                    if (idx instanceof LargeGroupValueIndex) {
                                        largeArray.add((LargeGroupValueIndex) idx);
                                    } else if (index instanceof IDGroupValueIndex) {
                                        largeArray.add(((IDGroupValueIndex) idx).createLargeGroupValueIndex());
                                    } else {
                                        smallArray.add((SmallGroupValueIndex) idx);
                                    }
                                }
                            }
                        }
                    }
                });
                ret = orIndexes(largeArray, smallArray);
            }
        }
        return ret;
    }

    /**
     * 合并索引.
     *
     * @param largeArray 需要合并的大索引
     * @param smallArray 需要合并的小索引
     * @return 合并后的索引
     */
    public static GroupValueIndex orIndexes(List largeArray, List smallArray) {
        // Each list is combined by its own type's static OR. Empty lists are passed as zero-length
        // arrays.
        GroupValueIndex largeIndex = LargeGroupValueIndex.ORLargeGroupValueIndexs((LargeGroupValueIndex[]) largeArray.toArray(new LargeGroupValueIndex[largeArray.size()]));
        GroupValueIndex smallIndex = SmallGroupValueIndex.ORSmallGroupValueIndexs((SmallGroupValueIndex[]) smallArray.toArray(new SmallGroupValueIndex[smallArray.size()]));
        // When the large OR yields null, the small result is returned as is. Otherwise the small
        // result is ORed into the large one.
        return largeIndex == null ? smallIndex : largeIndex.OR(smallIndex);
    }

    /**
     * 获取立方体表路径.
     *
     * @param connection 连接
     * @param schema     schema
     * @param tableName  表名称
     * @param dbLink     dbLink
     * @return 路径
     */
    public static String getCubeTablePath(String connection, String schema, String tableName, String dbLink) {
        // Example: base "/cube", connection "c1", schema "s", table "t" → "/cube/c1/s/t" followed
        // by whatever the dialect returns for dbLink.
        return getCubeBasePath() + buildTablePathSuffix(connection, schema, tableName, dbLink);
    }

    /**
     * 获取立方体路径.
     *
     * @return 路径
     */
    public static String getCubeBasePath() {
        // A configured cube path takes precedence. When it is empty, the path is built from the
        // current environment's path plus the BASEPATH constant.
        return StringUtils.isEmpty(BIInterfaceAdapter.getBIBusiPackManager().getCubePath()) ? FRContext.getCurrentEnv().getPath() + BIBaseConstant.CUBEINDEX.BASEPATH : BIInterfaceAdapter.getBIBusiPackManager().getCubePath();
    }

    /**
     * 设置立方体路径.
     *
     * @param path 立方体路径
     */
    public static void setCubeBasePath(String path) {
        // Stored in the pack manager, where getCubeBasePath reads it back on later calls.
        BIInterfaceAdapter.getBIBusiPackManager().setCubePath(path);
    }

    /**
     * 获取路径的后缀.
     *
     * @param connection 连接
     * @param schema     schema
     * @param tableName  表名称
     * @param dbLink     dbLink
     * @return 路径
     */
    private static String buildTablePathSuffix(String connection, String schema, String tableName, String dbLink) {
        // Java string concatenation turns a null schema or table name into the text "null" in the
        // path.
        return File.separator + connection + File.separator + schema + File.separator + tableName + OracleDialect.getDBLinkValue(dbLink);
    }

    /**
     * 获取临时路径.
     *
     * @param key 表键值
     * @return 路径
     */
    public static String getTablePath(BITableKey key) {
        // Resolves to the temp path from getTempTablePath, not the one from getCubeTablePath.
        return getTempTablePath(key.getDbName(), key.getSchema(), key.getTableName(), key.getDBLink());
    }

    /**
     * 获取临时路径.
     *
     * @param connection 连接
     * @param schema     schema
     * @param tableName  表名称
     * @param dbLink     dbLink
     * @return 路径
     */
    public static String getTempTablePath(String connection, String schema, String tableName, String dbLink) {
        // "_temp" is appended to the base directory's own name, giving a sibling tree. Example:
        // "/x/cube" → "/x/cube_temp/c1/s/t".
        return getCubeBasePath() + "_temp" + buildTablePathSuffix(connection, schema, tableName, dbLink);
    }

    /**
     * 合并树.
     *
     * @param roots   节点
     * @param gettingKeys   键值
     * @return 合并后的结果
     */
    public static Node mergeNodes(Node[] roots, TargetGettingKey[] gettingKeys) {
        // No roots gives an empty Node. gettingKeys must be at least as long as roots, since index
        // i is used for root i.
        int len = roots.length;
        if (len == 0) {
            return new Node(null, null);
        }
        // Each root is first rebuilt with its own key. Leading null roots are skipped until a
        // non-null one seeds the result, and all-null input returns null.
        Node ret = roots[0];
        if (ret != null) {
            ret = ret.createNewTargetValueNode(gettingKeys[0]);
        }
        for (int i = 1; i < len; i++) {
            if (ret == null) {
                ret = roots[i];
                if (ret != null) {
                    ret = ret.createNewTargetValueNode(gettingKeys[i]);
                }
            } else {
                // Example: roots [null, A, B] → A rebuilt with key 1, then ORMerged with B rebuilt
                // with key 2. A null root after the seed is passed to OrMerge as null.
                ret = ret.OrMerge((roots[i] == null ? roots[i] : roots[i].createNewTargetValueNode(gettingKeys[i])), gettingKeys[i]);
            }
        }
        return ret;
    }

    /**
     * 合并树.
     *
     * @param roots   节点
     * @param gettingKeys   键值
     * @return 合并后的结果
     */
    public static NewCrossRoot mergeCrossRoots(NewCrossRoot[] roots, TargetGettingKey[] gettingKeys) {
        // Same merge as mergeNodes for cross tables. Empty input yields a root with two empty
        // headers, one for each axis.
        int len = roots.length;
        if (len == 0) {
            return new NewCrossRoot(new CrossHeader(null, null, null), new CrossHeader(null, null, null));
        }
        NewCrossRoot ret = roots[0];
        if (ret != null) {
            ret = ret.createNewTargetValueNode(gettingKeys[0]);
        }
        for (int i = 1; i < len; i++) {
            if (ret == null) {
                ret = roots[i];
                if (ret != null) {
                    ret = ret.createNewTargetValueNode(gettingKeys[i]);
                }
            } else {
                ret = ret.OrMerge((roots[i] == null ? roots[i] : roots[i].createNewTargetValueNode(gettingKeys[i])), gettingKeys[i]);
            }
        }
        return ret;
    }

    /**
     * 创建合并分页生成器.
     *
     * @param roots 根节点
     * @return 分页生成器
     */
    public static PageProvider createMergePageProvider(Map<GroupKey, DiskBaseRootNode> roots) {
        // No roots gives null rather than a provider.
        if (roots.size() == 0) {
            return null;
        }
        Map<GroupKey, PageCursor> cursors = new HashMap<GroupKey, PageCursor>();
        HashSet<GroupKey> existKeys = new HashSet<GroupKey>();
        for (Map.Entry<GroupKey, DiskBaseRootNode> entry : roots.entrySet()) {
            existKeys.add(entry.getKey());
            cursors.put(entry.getKey(), new PageCursor(entry.getValue()));
        }
        // One cursor per root, keyed by its group. The provider is started before it is returned,
        // so cursors may be used concurrently from then on.
        MergePageProvider p = new MergePageProvider(cursors);
        p.start();
        return p;
    }

    /**
     * 分页游标.
     *
     */
    public static class PageCursor {

        /**
         * 当前节点所在的页码
         */
        private int pageIndex;
        /**
         * 当前节点
         */
        private transient Node currentNode;
        /**
         * Paged result this cursor reads; also the monitor waited on while pages are still being
         * calculated.
         */
        private DiskBaseRootNode rootNode;
        /**
         * Page indexes recorded by notifyPageReady and read by getRowAt. Additions happen under
         * this cursor's monitor.
         */
        private IntList finishedRows = new IntList();
        private Comparator comparator;

        /**
         * Created only by createMergePageProvider. It starts at the first child of page 1 with
         * pageIndex 0.
         */
        private PageCursor(DiskBaseRootNode rootNode) {
            pageIndex = 0;
            this.rootNode = rootNode;
            this.comparator = rootNode.getComparator();
            this.currentNode = rootNode.getNodeByPage(1).getFirstChild();
        }

        public DiskBaseRootNode getRootNode() {
            return rootNode;
        }

        /**
         * 获取当前数据.
         *
         * @return 当前数据
         */
        private Object getCurrentData() {
            // A null current node means the cursor is exhausted, and advanceToMinValue then
            // ignores it.
            if (currentNode == null) {
                return null;
            }
            return currentNode.getData();
        }

        /**
         * Records the current pageIndex and wakes every thread blocked in getRowAt on this cursor.
         */
        private void notifyPageReady() {
            synchronized (this) {
                finishedRows.add(pageIndex);
                this.notifyAll();
            }
        }

        private Comparator getComparator() {
            return comparator;
        }

        /**
         * 找到该节点的根节点
         *
         * @param node 节点
         * @return 节点对应的根节点
         */
        private Node findRootOfNode(Node node) {
            // Follows parent links to the topmost node. A null node gives null.
            Node root = node;
            while (root != null && root.getParent() != null) {
                root = root.getParent();
            }
            return root;
        }

        /**
         * 滚动光标.
         *
         * @param targetVal 目的值
         */
        private void advanceCursor(Object targetVal) {
            // Does nothing when exhausted or when the current value already sorts after the
            // target. Because advanceToMinValue passes the minimum, only cursors sitting exactly
            // on it move.
            if (currentNode == null || comparator.compare(currentNode.getData(), targetVal) > 0) {
                return;
            }
            while (currentNode == null && !rootNode.isFinishPageCalculated()) {
                synchronized (rootNode) {
                    if (currentNode == null || rootNode.isFinishPageCalculated()) {
                        break;
                    }
                    try {
                        rootNode.wait();
                    } catch (InterruptedException e) {

                    }
                    currentNode = rootNode.getChild(pageIndex);
                }
            }
            // Trace: pageIndex 39 → (40/20)+1 = 3. If the finished root reports fewer than 3
            // pages, the cursor becomes exhausted instead of moving.
            if (rootNode.isFinishPageCalculated() && rootNode.getPageCount() < ((pageIndex + 1) / 20) + 1) {
                currentNode = null;
                return;
            }
            // Otherwise the cursor moves to the next child by index, so pageIndex counts advances
            // made.
            pageIndex++;
            currentNode = rootNode.getChild(pageIndex);
        }

        /**
         * 获取第index个记下的页码，还没有时等待.
         *
         * @param index 序号
         * @return 页码
         */
        public int getRowAt(int index) {
            // Fast path without the lock when the entry already exists.
            if (finishedRows.size() > index) {
                return finishedRows.get(index);
            }
            // Waits on this cursor until notifyPageReady has added the index-th entry. Interrupts
            // are swallowed, so the call returns only once that entry exists. Example: index 2
            // with two entries blocks until a third notify.
            while (true) {
                synchronized (this) {
                    if (finishedRows.size() > index) {
                        return finishedRows.get(index);
                    }
                    try {
                        this.wait();
                    } catch (InterruptedException e) {

                    }
                }
                if (finishedRows.size() > index) {
                    return finishedRows.get(index);
                }
            }
        }

        /**
         * 获取完成的条数
         *
         * @return 完成的条数
         */
        public int getFinishedCount() {
            return finishedRows.size();
        }
    }

    /**
     * 找出所有游标当前值中的最小值，并把各游标推进过该值
     *
     * @param cursors 指针集合
     * @return 最小值，没有时返回null
     */
    public static Object advanceToMinValue(Map<GroupKey, PageCursor> cursors) {
        // First pass: the smallest current value across cursors, by each cursor's comparator, with
        // exhausted cursors skipped. If every cursor is exhausted, null is returned and none move.
        Object minValue = null;
        for (Map.Entry<GroupKey, PageCursor> entry : cursors.entrySet()) {
            Object min = entry.getValue().getCurrentData();
            if (min != null && (minValue == null || (entry.getValue().getComparator().compare(min, minValue) < 0))) {
                minValue = min;
            }
        }
        if (minValue == null) {
            return null;
        }
        // Second pass moves every cursor whose value equals the minimum. Example: values 3, 5, 3 →
        // returns 3; the first and third cursors advance, the second stays.
        for (Map.Entry<GroupKey, PageCursor> entry : cursors.entrySet()) {
            entry.getValue().advanceCursor(minValue);
        }

        return minValue;
    }

    /**
     * 完成所有光标.
     *
     * @param cursors 光标
     */
    public static void finishAllCursors(Map<GroupKey, PageCursor> cursors) {
        // Records each cursor's current pageIndex and wakes its waiting readers.
        for (Map.Entry<GroupKey, PageCursor> entry : cursors.entrySet()) {
            entry.getValue().notifyPageReady();
        }
    }


    /**
     * 根据名称查看对应的维度.
     *
     * @param name       名称
     * @param dimensions 维度数组
     * @return 维度
     */
    public static <T extends BINameTargetAndDimension> T findDimensionByName(String name, T[] dimensions) {
        // The first dimension or target whose name equals the given name wins. No match logs an
        // error and returns null.
        int i = 0, size = dimensions.length;
        for (; i < size; i++) {
            if (ComparatorUtils.equals(dimensions[i].getName(), name)) {
                return dimensions[i];
            }
        }
        FRContext.getLogger().error("error!target or dimension not found:" + name);
        return null;
    }

    /**
     * 获取图形的定义
     *
     * @param chartType 图形的类型
     * @return 返回图形的定义
     */
    public static BIChartDefine getChartDefine(int chartType) {
        // Most types have two variants, picked by the global chart style: style 0 gives the "0"
        // constant, any other style the "1" constant. Types 2, 7 and 8 ignore the style, and
        // unknown types fall back to BAR0.
        BIChartDefine chartDefine;
        switch (chartType) {
            case 0:
                if (FBIConfig.getInstance().getChartStyle() == 0) {
                    chartDefine = BIBaseConstant.CHARTDEFINE.BAR0;
                } else {
                    chartDefine = BIBaseConstant.CHARTDEFINE.BAR1;
                }
                break;
            case 1:
                if (FBIConfig.getInstance().getChartStyle() == 0) {
                    chartDefine = BIBaseConstant.CHARTDEFINE.ACCUMULATED_BAR0;
                } else {
                    chartDefine = BIBaseConstant.CHARTDEFINE.ACCUMULATED_BAR1;
                }
                break;
            case 2:
                chartDefine = BIBaseConstant.CHARTDEFINE.LINE;
                break;
            case 3:
                if (FBIConfig.getInstance().getChartStyle() == 0) {
                    chartDefine = BIBaseConstant.CHARTDEFINE.SQUARE0;
                } else {
                    chartDefine = BIBaseConstant.CHARTDEFINE.SQUARE1;
                }
                break;
            case 4:
                if (FBIConfig.getInstance().getChartStyle() == 0) {
                    chartDefine = BIBaseConstant.CHARTDEFINE.PIE0;
                } else {
                    chartDefine = BIBaseConstant.CHARTDEFINE.PIE1;
                }
                break;
            case 5:
                if (FBIConfig.getInstance().getChartStyle() == 0) {
                    chartDefine = BIBaseConstant.CHARTDEFINE.TIAO0;
                } else {
                    chartDefine = BIBaseConstant.CHARTDEFINE.TIAO1;
                }
                break;
            case 6:
                if (FBIConfig.getInstance().getChartStyle() == 0) {
                    chartDefine = BIBaseConstant.CHARTDEFINE.ACCUMULATED_TIAO0;
                } else {
                    chartDefine = BIBaseConstant.CHARTDEFINE.ACCUMULATED_TIAO1;
                }
                break;
            case 7:
                chartDefine = BIBaseConstant.CHARTDEFINE.DASHBOARD;
                break;
            case 8:
                chartDefine = BIBaseConstant.CHARTDEFINE.MAP;
                break;
            case 15:
                if (FBIConfig.getInstance().getChartStyle() == 0) {
                    chartDefine = BIBaseConstant.CHARTDEFINE.DONUT0;
                } else {
                    chartDefine = BIBaseConstant.CHARTDEFINE.DONUT1;
                }
                break;
            default:
                chartDefine = BIBaseConstant.CHARTDEFINE.BAR0;
                break;

        }
        return chartDefine;
    }

    /**
     * 获取今天的日期
     */
    public static DateKey getTodayDateKey() {
        // Uses the default time zone and locale through toDateKey.
        Date now = new Date();
        return toDateKey(now.getTime());
    }

    /**
     * 转换成dateKey
     *
     * @param time 时间戳
     * @return dateKey
     */
    public static DateKey toDateKey(long time) {
        // Slots 0, 2 and 4 receive year, month and day of month, and other slots are left unset.
        // Calendar months are zero-based, so the third month is stored as 2.
        Calendar c = Calendar.getInstance();

        c.setTimeInMillis(time);
        DateKey dateKey = new DateKey();
        // The same three-slot layout is produced by shiftDateKey and getPeriodDateKey, so keys
        // from all three compare alike.
        dateKey.set(0, c.get(Calendar.YEAR));
        dateKey.set(2, c.get(Calendar.MONTH));
        dateKey.set(4, c.get(Calendar.DATE));
        return dateKey;
    }

    /**
     * 把今天向前或向后移动若干个单位得到dateKey
     * 单位: 0 年, 1 季度, 2 月, 3 周, 4 日; shift 为1时向后，否则向前
     */
    public static DateKey shiftDateKey(int type, int value, int shift) {

        // Here type is the amount and value is the unit. Example: value 1 (quarter), type 2, shift
        // 1 → +6 months; any other shift → −6 months.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        int dif;
        // Only shift == 1 moves forward. Every other value, including 0 or negative numbers, moves
        // backward.
        if (shift == 1) {
            dif = type;
        } else {
            dif = -type;
        }

        // Units 0, 2 and 4 add the amount to their calendar field directly. Quarters scale by 3
        // months and weeks by 7 days. Any other unit leaves today unchanged.
        if (value == 4 || value == 2 || value == 0) {

            calendar.add(getCalendarField(value), dif);
        } else if (value == 1) {

            calendar.add(getCalendarField(value), dif * 3);
        } else if (value == 3) {

            calendar.add(getCalendarField(value), dif * 7);
        }

        DateKey dateKey = new DateKey();
        dateKey.set(0, calendar.get(Calendar.YEAR));
        dateKey.set(2, calendar.get(Calendar.MONTH));
        dateKey.set(4, calendar.get(Calendar.DATE));
        return dateKey;
    }

    /**
     * Only month and day are set; the time of day is untouched, and DateKey ignores it anyway.
     */
    private static void setToYearStart(Calendar cal) {
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DAY_OF_MONTH, 1);
    }

    private static void setToYearEnd(Calendar cal) {
        cal.set(Calendar.MONTH, Calendar.DECEMBER);
        // The day is the last day of December in the calendar's current year.
        cal.set(Calendar.DAY_OF_MONTH, DateUtils.getMonthMaxDays(cal.get(Calendar.YEAR), Calendar.DECEMBER));
    }

    private static void setToQuarterStart(Calendar cal) {
        // Integer division snaps to the quarter's first month. Example: zero-based month 7 → 7/3*3
        // = 6.
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 3 * 3);
        cal.set(Calendar.DAY_OF_MONTH, 1);
    }

    private static void setToQuarterEnd(Calendar cal) {
        // Last month of the quarter. Example: zero-based month 4 → 3 + 2 = 5.
        int month = cal.get(Calendar.MONTH) / 3 * 3 + 2;
        // 先设为1号，避免当月天数多于目标月时滚到下个月
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, month);
        // Month is zero-based, matching the Calendar.DECEMBER passed in setToYearEnd.
        cal.set(Calendar.DAY_OF_MONTH, DateUtils.getMonthMaxDays(cal.get(Calendar.YEAR), month));
    }

    private static void setToMonthStart(Calendar cal) {
        cal.set(Calendar.DAY_OF_MONTH, 1);
    }

    private static void setToMonthEnd(Calendar cal) {
        // The day count comes from the current year and zero-based month.
        cal.set(Calendar.DAY_OF_MONTH, DateUtils.getMonthMaxDays(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)));
    }

    /**
     * 该方法用于过滤每个周期内的首个日期和末个日期 比如本年的首个日期和末个日期,如2014-01-01到2014-12-31
     * periodType: 0 年, 1 季度, 2 月; periodIndex 为0时取首日，否则取末日
     */
    public static DateKey getPeriodDateKey(int periodType, int periodIndex) {
        // periodIndex 0 selects the start of the current year, quarter or month, and any other
        // index its end. Unknown period types return today.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        if (periodType == 0) {
            if (periodIndex == 0) {
                setToYearStart(calendar);
            } else {
                setToYearEnd(calendar);
            }
        } else if (periodType == 1) {
            if (periodIndex == 0) {
                setToQuarterStart(calendar);
            } else {
                setToQuarterEnd(calendar);
            }
        } else if (periodType == 2) {
            if (periodIndex == 0) {
                setToMonthStart(calendar);
            } else {
                setToMonthEnd(calendar);
            }
        }

        DateKey dateKey = new DateKey();
        dateKey.set(0, calendar.get(Calendar.YEAR));
        dateKey.set(2, calendar.get(Calendar.MONTH));
        dateKey.set(4, calendar.get(Calendar.DATE));
        return dateKey;
    }

    /**
     * Quarter and month share MONTH, and week and day share DAY_OF_MONTH. That is why shiftDateKey
     * multiplies quarters by 3 and weeks by 7. Unknown types give DAY_OF_MONTH.
     */
    private static int getCalendarField(int type) {
        switch (type) {
            case 0:
                return Calendar.YEAR;
            case 1:
                return Calendar.MONTH;
            case 2:
                return Calendar.MONTH;
            case 3:
                return Calendar.DAY_OF_MONTH;
            case 4:
                return Calendar.DAY_OF_MONTH;
            default:
                return Calendar.DAY_OF_MONTH;
        }
    }

    /**
     * 计算数组的hash值
     *
     * @param values 值
     * @return hash
     */
    public static int hashObjects(Object[] values) {
        // Same 31-multiplier formula as java.util.Arrays.hashCode. A null array gives 0 and an
        // empty one 1. Example with Integers [1, 2]: 31×(31×1+1)+2 = 994.
        if (values == null) {
            return 0;
        }

        final int prime = 31;
        int result = 1;
        for (int i = 0; i < values.length; i++) {
            result = prime * result + (values[i] == null ? 0 : values[i].hashCode());
        }

        return result;
    }

    /**
     * 计算数组的hash值
     *
     * @param values 值
     * @return hash
     */
    public static int hashInts(int[] values) {
        // Int overflow wraps silently. Example [5, 7]: 31×(31×1+5)+7 = 1123. A null array gives 0.
        if (values == null) {
            return 0;
        }

        final int prime = 31;
        int result = 1;
        for (int i = 0; i < values.length; i++) {
            result = prime * result + values[i];
        }

        return result;
    }

    /**
     * 计算交集
     *
     * @param a 集合
     * @param b 另一个集合
     * @return 交集
     */
    public static Set intersectSets(Set a, Set b) {
        // Returns a new HashSet holding the elements of a that b contains. Neither input is
        // changed, and cost depends on b's contains().
        Iterator set = a.iterator();
        Set result = new HashSet();

        while (set.hasNext()) {
            Object obj = set.next();
            if (b.contains(obj)) {
                result.add(obj);
            }
        }

        return result;
    }

    public static void moveFiles(String path, String to) throws Exception {

        // A missing source, or one that is not a directory, returns without creating the target.
        try {
            File temp = null;
            File file = new File(path);
            File[] f = file.listFiles();
            // listFiles() returns null for a missing path or a plain file, which ends the move
            // early.
            if (f == null) {
                return;
            }
            File file1 = new File(to);
            if (file1.exists() == false) {
                file1.mkdirs();
            }
            for (int i = 0; i < f.length; i++) {
                if (f[i].isDirectory()) {
                    moveFiles(f[i].getPath(), to + File.separator + f[i].getName());
                    continue;
                }
                temp = new File(file1.getPath() + File.separator + f[i].getName());
                // An existing target file is deleted first so the rename does not collide with it.
                if (temp.exists())
                    temp.delete();
                // When rename fails, the file is copied through memory maps instead and the source
                // file stays in place. The event is logged at info level.
                if (f[i].renameTo(temp) == false) {
                    copyFileMapped(f[i], temp);
                    FRContext.getLogger().info(
                            "Warning!FILE:" + f[i].getAbsolutePath()
                                    + " OR FILE:" + temp.getAbsolutePath() + "is open by other thread");
                }
            }
            // File.delete() fails on a non-empty directory, so the source directory survives when
            // any file was copied rather than renamed.
            if (file.exists())
                file.delete();
        } catch (Exception e) {
            throw e;
        }
    }

    // 16M memory map and copy per time
    private static long bufSize = 16 * 1024 * 1024;

    /**
     * Copies in chunks of at most bufSize (16 MiB), mapping the same offset range in source and
     * target. Example: a 40 MiB file copies as 16 + 16 + 8 MiB.
     */
    public static void copyFileMapped(File source, File target) throws IOException {

        FileChannel srcChannel = null;
        FileChannel tgtChannel = null;
        boolean copied = false;

        try {
            // get channel
            srcChannel = new RandomAccessFile(source, "r").getChannel();
            // "rw" creates the target when absent. Mapping a READ_WRITE region past the end of the
            // file extends the file to cover it.
            tgtChannel = new RandomAccessFile(target, "rw").getChannel();

            // copy
            long size = srcChannel.size();
            long left = size;
            long byteWrite = 0;

            // An empty source skips the loop and counts as copied.
            while (byteWrite != size) {
                long writeSize = Math.min(left, bufSize);

                MappedByteBuffer buffer = null;
                MappedByteBuffer writer = null;
                try {
                    buffer = srcChannel.map(FileChannel.MapMode.READ_ONLY, byteWrite, writeSize);
                    writer = tgtChannel.map(FileChannel.MapMode.READ_WRITE, byteWrite, writeSize);

                    // The chunk is copied byte by byte between the two mapped buffers.
                    for (int i = 0; i < writeSize; i++) {
                        byte value = buffer.get(i);
                        writer.put(i, value);
                    }

                    byteWrite += writeSize;
                    left -= writeSize;

                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed chunk stops the copy and is reported to the caller.
                    throw new IOException(e);

                } finally {
                    // Both mappings are released after each chunk, whether or not it succeeded,
                    // before the next region is mapped.
                    BIBaseUtils.un_map(writer);
                    BIBaseUtils.un_map(buffer);
                }
            }
            copied = true;

        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException(e);
        } finally {

            // Both channels are closed. The target is deleted only after its channel closes and
            // only when the copy did not reach the end.
            if (srcChannel != null) {
                srcChannel.close();
            }

            if (tgtChannel != null) {
                tgtChannel.close();
                if (!copied) {
                    target.delete();
                }
            }
        }
    }

    // 获取当前可用内存
    public static int getUsedMemoryMB() {
        // 当JVM堆内已经无可用内存时，将尝试从JVM堆内扩展内存，但扩展的内存如果超过了JVM最大可用内存，将抛出OutOfMemery内存不足错误
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free. The method returns headroom in MiB, max minus used,
        // despite its name. Example: max 4096 MiB, used 1536 → 2560.
        long used = runtime.totalMemory() - runtime.freeMemory();
        long free = runtime.maxMemory() - used;
        return (int) (free >> 20);
    }

    public static int getMaxMemoryMB() {
        // Maximum heap shifted right by 20 bits, i.e. bytes to MiB.
        return (int) (Runtime.getRuntime().maxMemory() >> 20);
    }

    public static double getFreeMemoryRatio() {
        // With the numbers above, 2560 / 4096 = 0.625.
        return (double) getUsedMemoryMB() / getMaxMemoryMB();
    }

    /**
     * Links the last child of the left node to the first child of the right node, then recurses on
     * that pair. Every depth level thus gets a sibling link across the boundary of two adjacent
     * subtrees. Stops as soon as either side has no children.
     */
    public static void linkNodeSiblings(Node leftLast, Node leftFirst) {
        Node leftLastChild = leftLast.getLastChild();
        Node rightFirstChild = leftFirst.getFirstChild();
        if (leftLastChild == null || rightFirstChild == null) {
            return;
        }
        leftLastChild.setSibling(rightFirstChild);
        linkNodeSiblings(leftLastChild, rightFirstChild);
    }

    /**
     * Links consecutive direct children and, through linkNodeSiblings, the boundary between their
     * subtrees at every lower level. Leaves can then be walked left to right with getSibling.
     */
    private static void linkChildSiblings(Node node) {
        Node last = null;
        for (int i = 0; i < node.getChildLength(); i++) {
            Node current = node.getChild(i);
            if (last != null) {
                last.setSibling(current);
                linkNodeSiblings(last, current);
            }
            last = current;
        }
    }

    /**
     * 十字表头其实是二维的，所以搞两个方向的兄弟节点
     *
     * @param leftLast   左边
     * @param leftFirst      右边
     */
    public static void linkCrossSiblings(CrossNode leftLast, CrossNode leftFirst) {
        // Links run in two directions. Left-header children are chained with bottom siblings and
        // top-header children with right siblings, each recursing down its own axis.
        CrossNode leftLastChild = leftLast.getLeftLastChild();
        CrossNode rightFirstChild = leftFirst.getLeftFirstChild();
        if (leftLastChild != null && rightFirstChild != null) {
            leftLastChild.setBottomSibling(rightFirstChild);
            linkCrossSiblings(leftLastChild, rightFirstChild);
        }
        // The top-axis link is made even when the left-axis pair was missing, because the two
        // checks are independent.
        CrossNode topLastChild = leftLast.getTopLastChild();
        CrossNode bottomFirstChild = leftFirst.getTopFirstChild();
        if (topLastChild != null && bottomFirstChild != null) {
            topLastChild.setRightSibling(bottomFirstChild);
            linkCrossSiblings(topLastChild, bottomFirstChild);
        }
    }

    /**
     * 获取表间的关联关系，使用深度优先算法
     *
     * @param key         出发列
     * @param targetTable 目标表
     * @return 从一个表到另一个表的关系集合
     */
    public static BITableRelation[][] getRelationPaths(ColumnKey key, BITableKey targetTable) {
        // Relations already attached to the column key are checked first. Any prefix of them that
        // ends on the target table is returned without a graph search.
        BITableRelation[] relations = key.getRelationList(null);
        ArrayList<BITableRelation> relationSet = new ArrayList<BITableRelation>();
        final List<List<BITableRelation>> resultallPath = new ArrayList<List<BITableRelation>>();
        // 首先判断一下直接关联
        boolean hasResult = false;
        if (relations != null) {
            // relationSet grows one relation at a time. Each time relation i's foreign table is
            // the target, a copy of relations[0..i] is recorded. Example: [r0, r1, r2] with r1
            // reaching the target → path [r0, r1].
            for (int i = 0; i < relations.length; i++) {
                relationSet.add(relations[i]);
                // 如果有直接关联，那么返回直接关联的结果
                if (relations[i].getForeignKey().tableEquals(targetTable)) {
                    hasResult = true;
                    resultallPath.add((List<BITableRelation>) relationSet.clone());
                }
            }
        }
        if (hasResult) {
            BITableRelation[][] res = new BITableRelation[resultallPath.size()][];
            for (int i = 0; i < resultallPath.size(); i++) {
                List<BITableRelation> relationList = resultallPath.get(i);
                res[i] = (BITableRelation[]) relationList.toArray(new BITableRelation[relationList.size()]);
            }
            return res;
        } else {
            BITableRelation[][] result = null;
            List<List<BITableRelation>> allPath = new ArrayList<List<BITableRelation>>();
            collectRelationPaths(new ArrayList<BITableRelation>(), allPath, key.createKey(), targetTable);
            // A column that already lies in the target table adds one empty path.
            if (targetTable.createKey().tableEquals(key.createKey())) {
                allPath.add(new ArrayList<BITableRelation>());
            }
            if (!allPath.isEmpty()) {
                result = new BITableRelation[allPath.size()][];
                int count = allPath.size();
                for (int i = 0; i < count; i++) {
                    List<BITableRelation> relationList = allPath.get(i);
                    result[i] = (BITableRelation[]) relationList.toArray(new BITableRelation[relationList.size()]);
                }
            }
            return result;
        }
    }

    /**
     * 获取表间的所有连接路径.
     *
     * @param table1 表一
     * @param table2 表二
     * @return 路径
     */
    public static BITableRelation[][] getRelationPathsBetween(BITableKey table1, BITableKey table2) {
        // The search starts at table2 and ends on table1. No path gives null. Identical tables add
        // one empty path on top of any cyclic paths found.
        BITableRelation[][] result = null;
        List<List<BITableRelation>> allPath = new ArrayList<List<BITableRelation>>();
        collectRelationPaths(new ArrayList<BITableRelation>(), allPath, table2, table1);
        if (table1.tableEquals(table2)) {
            allPath.add(new ArrayList<BITableRelation>());
        }
        if (!allPath.isEmpty()) {
            result = new BITableRelation[allPath.size()][];
            int count = allPath.size();
            for (int i = 0; i < count; i++) {
                List<BITableRelation> relationList = allPath.get(i);
                result[i] = (BITableRelation[]) relationList.toArray(new BITableRelation[relationList.size()]);
            }
        }
        return result;
    }

    /**
     * 获取表之间的所有路径
     *
     * @param temp        路径
     * @param result      所有路径集合
     * @param targetTable 当前所在的表
     * @param firstTable  最初那个表
     */
    private static void collectRelationPaths(ArrayList<BITableRelation> temp, List<List<BITableRelation>> result, BITableKey targetTable, BITableKey firstTable) {
        // Walks every relation the connection manager lists for the current table, following
        // foreign keys toward firstTable.
        Iterator<BITableRelation> iterator = BIConnectionManager.getInstance().analysisUseGetImportConnectionIterator(targetTable);
        while (iterator.hasNext()) {
            BITableRelation relation = iterator.next();
            // A relation whose foreign table already appears as the foreign or primary table of a
            // relation on this path is skipped. This keeps a path from revisiting a table and
            // bounds the recursion.
            if (containsRelationKey(temp, relation.getForeignKey().createKey())) {
                continue;
            }
            // Each branch extends its own copy, so sibling branches never share a list.
            ArrayList<BITableRelation> newTemp = (ArrayList<BITableRelation>) temp.clone();
            newTemp.add(relation);
            // A self relation is recorded when it already ends on firstTable, and the search then
            // continues from its foreign table through non-self relations only.
            if (relation.isSelfRelation()) {
                if (relation.matchForeignKey(firstTable.getDbName(), firstTable.getSchema(), firstTable.getTableName(), firstTable.getDBLink())) {
                    result.add(newTemp);
                }
                // 自关联时，继续沿外键表的非自关联路径查找
                collectRelationPathsOther(newTemp, result, relation.getForeignKey().createKey(), firstTable);
            } else {
                // 到达最初的表，这条路径结束，放进结果里
                if (relation.matchForeignKey(firstTable.getDbName(), firstTable.getSchema(), firstTable.getTableName(), firstTable.getDBLink())) {
                    // Reaching firstTable ends this path. Each self relation of firstTable adds
                    // one more result with that relation appended.
                    result.add(newTemp);
                    // 再把最初那个表的自关联各接一条路径
                    Iterator<BITableRelation> it = BIConnectionManager.getInstance().analysisUseGetImportSelfConnectionIterator(firstTable);
                    while (it.hasNext()) {
                        ArrayList<BITableRelation> cloneTemp = (ArrayList<BITableRelation>) newTemp.clone();
                        cloneTemp.add(it.next());
                        result.add(cloneTemp);
                    }
                } else {
                    if (!relation.isSelfRelation()) {
                        collectRelationPaths(newTemp, result, relation.getForeignKey().createKey(), firstTable);
                    }

                }

            }
        }
    }

    /**
     * True when key equals the foreign or the primary table of any relation in the list.
     */
    public static boolean containsRelationKey(ArrayList<BITableRelation> relationArray, BITableKey key) {
        Iterator<BITableRelation> it = relationArray.iterator();
        while (it.hasNext()) {
            BITableRelation relation = it.next();
            if (ComparatorUtils.equals(relation.getForeignKey().createKey(), key) || ComparatorUtils.equals(relation.getPrimaryKey().createKey(), key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 跳过自关联，沿非自关联关系继续查找路径
     *
     * @param temp        路径
     * @param result      所有路径集合
     * @param targetTable 当前所在的表
     * @param firstTable  最初那个表
     */
    private static void collectRelationPathsOther(ArrayList<BITableRelation> temp, List<List<BITableRelation>> result, BITableKey targetTable, BITableKey firstTable) {
        // Same as collectRelationPaths except self relations are skipped here. Non-terminal steps
        // return to collectRelationPaths, so the two recurse into each other.
        Iterator<BITableRelation> iterator = BIConnectionManager.getInstance().analysisUseGetImportConnectionIterator(targetTable);
        while (iterator.hasNext()) {
            BITableRelation relation = iterator.next();
            if (relation.isSelfRelation()) {
                continue;
            }
            if (containsRelationKey(temp, relation.getForeignKey().createKey())) {
                continue;
            }
            ArrayList<BITableRelation> newTemp = (ArrayList<BITableRelation>) temp.clone();
            newTemp.add(relation);
            if (relation.matchForeignKey(firstTable.getDbName(), firstTable.getSchema(), firstTable.getTableName(), firstTable.getDBLink())) {
                result.add(newTemp);
                Iterator<BITableRelation> it = BIConnectionManager.getInstance().analysisUseGetImportSelfConnectionIterator(firstTable);
                while (it.hasNext()) {
                    ArrayList<BITableRelation> cloneTemp = (ArrayList<BITableRelation>) newTemp.clone();
                    cloneTemp.add(it.next());
                    result.add(cloneTemp);
                }
            } else {
                collectRelationPaths(newTemp, result, relation.getForeignKey().createKey(), firstTable);
            }
        }
    }


    /**
     * Fields reached by primary-key relations map to 1 and those reached by foreign-key relations
     * to 0.
     */
    public static void putRelatedFields(Map<BIAbstractFieldDefine, Integer> finalField2TableType, BITableKey fromTable) {
        // 通过主键关联找到的字段 1
        Set<BIAbstractFieldDefine> currentPrimaryFields = new HashSet<BIAbstractFieldDefine>();
        // 通过外键关联找到的字段 0
        Set<BIAbstractFieldDefine> currentForeignFields = new HashSet<BIAbstractFieldDefine>();
        collectPrimaryFields(currentPrimaryFields, fromTable);
        for (BIAbstractFieldDefine fi : currentPrimaryFields) {
            finalField2TableType.put(fi, 1);
        }
        // Runs after the primary pass, so a field found by both walks ends with 0.
        collectForeignFields(currentForeignFields, fromTable);
        for (BIAbstractFieldDefine fi : currentForeignFields) {
            finalField2TableType.put(fi, 0);
        }
    }

    /**
     * 递归寻找外键关联的主表的关联字段
     */
    public static void collectForeignFields(Set<BIAbstractFieldDefine> _currentForeignFields, BITableKey startTable) {
        // The set doubles as the visited marker: each primary-key field is added and expanded at
        // most once, which stops the recursion on cyclic relations. Self relations are recorded
        // but not followed.
        Iterator<BITableRelation> it = BIConnectionManager.getInstance().analysisUseGetForeignConnectionIterator(startTable);
        while (it.hasNext()) {
            BITableRelation relation = it.next();
            //如果已存在，就跳过
            if (_currentForeignFields.contains(relation.getPrimaryKey())) {
                continue;
            } else {
                _currentForeignFields.add(relation.getPrimaryKey());
            }
            //如果不是自关联
            if (!relation.isSelfRelation()) {
                collectForeignFields(_currentForeignFields, relation.getPrimaryKey().createKey());
            }
        }

    }

    /**
     * 递归寻找主键关联的外表的关联字段
     *
     * @param _currentPrimaryFields 主键字段集
     * @param startTable            表
     */
    public static void collectPrimaryFields(Set<BIAbstractFieldDefine> _currentPrimaryFields, BITableKey startTable) {
        // Mirror of collectForeignFields, following relations where the table is the primary side
        // and collecting the foreign-key fields. Each field is expanded once.
        Iterator<BITableRelation> it = BIConnectionManager.getInstance().analysisUseGetPrimaryConnectionIterator(startTable);
        while (it.hasNext()) {
            BITableRelation relation = it.next();
            if (_currentPrimaryFields.contains(relation.getForeignKey())) {
                continue;
            } else {
                _currentPrimaryFields.add(relation.getForeignKey());
            }
            if (!relation.isSelfRelation()) {
                collectPrimaryFields(_currentPrimaryFields, relation.getForeignKey().createKey());
            }
        }
    }

    /**
     * 合并多个map中同一key的索引
     *
     * @param items 多个map
     * @param key   key值
     * @return 合并后的索引
     */
    public static GroupValueIndex orMapIndexes(Map[] items, Object key) {
        // An empty array gives null. When a leading map lacks the key, the seed is null and is
        // replaced by the next map's value.
        GroupValueIndex gvi = null;
        for (int i = 0; i < items.length; i++) {
            GroupValueIndex temp = (GroupValueIndex) items[i].get(key);
            if (gvi == null) {
                gvi = temp;
            } else {
                gvi = gvi.OR(temp);
            }
        }
        return gvi;
    }

    public static TableData nodesToTableData(Node root, BIDesignSessionIDInfo idInfo, BIDimension[] dims, BISumaryTarget[] targets) {
        // Sibling links must exist before the leaf walk below, which crosses parent boundaries
        // only through getSibling.
        linkChildSiblings(root);

        //建立列
        EmbeddedTableData tableData = new EmbeddedTableData();
        // Dimension columns come first as String, then target columns as Double, matching the row
        // layout built below.
        for (BIDimension dimension : dims) {
            tableData.addColumn(dimension.getName(), String.class);
        }
        for (BISumaryTarget target: targets) {
            tableData.addColumn(target.getName(), Double.class);
        }

        //获取第一行的节点
        Node child = root;
        // Descends first-child links to the leftmost leaf, where row iteration starts.
        while (child.getFirstChild() != null) {
            child = child.getFirstChild();
        }
        //先构建好key，避免每行都新建
        int len = targets.length;
        TargetGettingKey[] keys = new TargetGettingKey[len];
        for (int i = 0; i < len; i++) {
            keys[i] = new TargetGettingKey(targets[i].createSumaryKey(),targets[i].getName());
        }
        // One table row per leaf. Leaves are reached through the sibling chain set up by
        // linkChildSiblings.
        while (child != null) {
            List row = new ArrayList();
            Node other = child;

            for (int i = 0; i < len; i++) {
                row.add(other.getSumaryValue(keys[i]));
            }

            // Target values are added first, then each ancestor's value is inserted at the front,
            // so dimensions end up in root-to-leaf order. Leaf depth must equal dims.length.
            // Example: two dims → the leaf uses dims[1] and its parent dims[0].
            int index = dims.length;
            while (other.getParent() != null) {
                index--;
                row.add(0, dims[index].toString(other.getData()));
                other = other.getParent();
            }
            tableData.addRow(row);

            child = child.getSibling();
        }
        return tableData;
    }

    /**
     * 获取汉字代表的周
     * @param i Calendar中的星期
     * @return 汉字
     */
    public static String toChineseWeekday(int i){
        // Maps Calendar weekday constants to Chinese numerals. Any other value yields the fallback
        // character 八.
        switch (i){
            case Calendar.MONDAY:
                return "一";
            case Calendar.TUESDAY:
                return "二";
            case Calendar.WEDNESDAY:
                return "三";
            case Calendar.THURSDAY:
                return "四";
            case Calendar.FRIDAY:
                return "五";
            case Calendar.SATURDAY:
                return "六";
            case Calendar.SUNDAY:
                return "日";
        }
        return "八";
    }

    /**
     * 获取周几代表的数字
     * @param text 汉字
     * @return Calendar中的星期，无法识别时返回-1
     */
    public static int parseChineseWeekday(String text){
        // Exact inverse of toChineseWeekday for the seven weekday characters. Anything else,
        // including the fallback character, gives -1.
        if(ComparatorUtils.equals("一", text)){
            return Calendar.MONDAY;
        }else if(ComparatorUtils.equals("二", text)){
            return Calendar.TUESDAY;
        }else if(ComparatorUtils.equals("三", text)){
            return Calendar.WEDNESDAY;
        }else if(ComparatorUtils.equals("四", text)){
            return Calendar.THURSDAY;
        }else if(ComparatorUtils.equals("五", text)){
            return Calendar.FRIDAY;
        }else if(ComparatorUtils.equals("六", text)){
            return Calendar.SATURDAY;
        }else if(ComparatorUtils.equals("日", text)){
            return Calendar.SUNDAY;
        }
        return -1;
    }

    /**
     * The row count is ignored; the static default of 32 is returned.
     */
    public static int getDefaultGroupSize(long rowCount) {
        return defaultGroupSize;

    }

    /**
     * 获取下一次执行的日期
     * @param excutionHour 执行的小时
     * @param excutionWeekday 星期几（Calendar.DAY_OF_WEEK的值），0是每天
     * @return 下一次执行的日期
     */
    public static Date getNextRunDate(int excutionHour, int excutionWeekday) {
        //获取今天执行的时间
        Calendar c = Calendar.getInstance();
        // Today at the given hour with minutes and seconds zeroed. Milliseconds keep their current
        // value.
        c.set(Calendar.HOUR_OF_DAY,excutionHour);
        c.set(Calendar.MINUTE,0);
        c.set(Calendar.SECOND,0);
        //看看是不是在之前，是的话就是第二天了
        if(c.getTime().before(new Date())){
            c.add(Calendar.DATE,1);
        }

        if(excutionWeekday == 0){
            return c.getTime();
        }else{
            // Moves forward to the requested weekday. Example: the candidate is Friday (6) and
            // Monday (2) is wanted → dif −4 → +3 days. The same weekday keeps the candidate date.
            int dif = excutionWeekday - c.get(Calendar.DAY_OF_WEEK);
            c.add(Calendar.DATE, dif >= 0 ? dif : dif + 7);
            return c.getTime();
        }
    }

    /**
     * Type 0 gives 86,400,000 ms. Any other value gives 604,800,000 ms, which still fits int
     * arithmetic.
     */
    public static long getIntervalMillis(int timerType) {
        if(timerType == 0){
            //一天
            return 1000*60*60*24;
        }else{
            //一周
            return 1000*60*60*24*7;
        }
    }

    /**
     * No relations gives version 0. Otherwise it hashes the first relation's primary-table version
     * followed by every relation's foreign-table version.
     */
    public static int getRelationVersion(TableIndexProvider tableIndexProvider, BITableRelation[] relations) {
        if(relations.length == 0){
            return 0;
        }
        // One slot for the primary table plus one per relation. Two relations give three versions.
        int[] i = new int[relations.length + 1];
        i[0] = tableIndexProvider.getTableIndex(relations[0].getPrimaryKey().createKey()).getTableVersion();
        for(int j = 0, len = relations.length; j < len; j++){
            i[j + 1] = tableIndexProvider.getTableIndex(relations[j].getForeignKey().createKey()).getTableVersion();
        }
        return hashInts(i);
    }

    /**
     * Expected to be a directory, since the result of listFiles() is used without a null check.
     * Children are deleted depth first, then the directory itself.
     */
    public static void deleteRecursively(File file) {
        if(file.exists()){
            File[] files = file.listFiles();
            for(int i = 0, len = files.length; i < len; i++){
                if(files[i].isDirectory()){
                    deleteRecursively(files[i]);
                }else{
                    files[i].delete();
                }
            }
            file.delete();
        }
    }

    /**
     * Each built connection is linked to the next with setNext. An empty list returns null.
     */
    public static DirectTableConnection buildConnectionChain(TableIndexProvider tableIndexProvider, List<BITableRelation> relations) {
        DirectTableConnection tc = null, temp;
        Iterator<BITableRelation> sit = relations.iterator();
        BITableRelation relation;
        while(sit.hasNext()){
            relation = sit.next();
            temp = buildDirectConnection(tableIndexProvider, relation);
            if(tc != null){
                tc.setNext(temp);
            }
            tc = temp;
        }
        // Walks getLast from the final connection back to the one with no predecessor, so the head
        // of the chain is returned.
        while(tc != null && tc.getLast() != null){
            tc = tc.getLast();
        }
        return tc;
    }

    /**
     * Column indexes are resolved for both key fields. Either one missing gives null.
     */
    private static DirectTableConnection buildDirectConnection(TableIndexProvider tableIndexProvider, BITableRelation relation) {
        BITableField primaryKey = relation.getPrimaryKey(), foreignKey = relation.getForeignKey();
        int pein = getFieldColumnIndex(tableIndexProvider, primaryKey), fein = getFieldColumnIndex(tableIndexProvider, foreignKey);
        if(pein == -1 || fein == -1) return null;
        return new DirectTableConnection(primaryKey, pein, tableIndexProvider.getTableIndex(primaryKey), foreignKey, fein, tableIndexProvider.getTableIndex(foreignKey));
    }

    /**
     * -1 when no table index is found for the field; otherwise the index of its column by field
     * name.
     */
    private static int getFieldColumnIndex(TableIndexProvider tableIndexProvider, BIAbstractFieldDefine field) {
        CubeTable tableIndex = tableIndexProvider.getTableIndex(field);
        return tableIndex == null ? -1 : tableIndex.getColumnIndex(field.getFieldName());
    }

    /**
     * 获取某个字段和某个表之间的关联关系
     *
     * @param filterColumnKeys 几个列的关联关系
     * @param targetKey        目标表
     * @param srcKey           出发表
     * @return 结果
     */
    public static BITableRelation[][] getRelationsForKeys(ColumnKey[] filterColumnKeys, BITableKey targetKey, BITableKey srcKey) {
        // Null or empty input gives null. A non-empty input with no match gives a zero-length
        // array instead.
        if(filterColumnKeys == null || filterColumnKeys.length == 0) {
            return null;
        }
        // Only column keys that belong to srcKey and carry a non-empty path to the target are
        // collected. Wrapping paths in BITableRelationKey inside a HashSet drops equal paths. The
        // output order follows HashSet iteration.
        Set<BITableRelationKey> result = new HashSet<BITableRelationKey>();
        for (int i = 0, len = filterColumnKeys.length; i < len; i++) {
            if(srcKey.tableEquals(filterColumnKeys[i]) && filterColumnKeys[i].getRelationList(targetKey).length > 0){
                result.add(new BITableRelationKey(filterColumnKeys[i].getRelationList(targetKey)));
            }
        }
        BITableRelation[][] res = new BITableRelation[result.size()][];
        Iterator<BITableRelationKey> it = result.iterator();
        int count = 0;
        while(it.hasNext()){
            res[count++] = it.next().toArray();
        }
        return res;

    }

    /**
     * 创建按关联关系过滤的gvi
     *
     * @param filterValue 过滤值
     * @param filterColumnKeys 几个列的关联关系
     * @param fromKey     出发表
     * @param targetKey   目标表
     * @return 关联关系过滤的结果
     */
    public static GroupValueIndex createRelationFilterIndex(FilterValue filterValue, ColumnKey[] filterColumnKeys, ColumnKey fromKey, BITableKey targetKey) {
        // Null when no relation path exists from fromKey to the target, or when there is no filter
        // value.
        GroupValueIndex result = null;
        BITableRelation[][] trs1 = CubeEngineUtils.getRelationPaths(fromKey, targetKey.createKey());
        if (trs1 == null) {
            return result;
        }
        if (filterValue == null) {
            return result;
        }
        //算维度和下钻的中间表关联路径
        ColumnKey clone = (ColumnKey) fromKey.clone();
        BITableRelation[][] trs2 = getRelationsForKeys(filterColumnKeys, targetKey, clone.createKey());
        //如果列上已指定了关联路径，按这些路径求交
        if(trs2 != null && trs2.length > 0) {
            for(BITableRelation[] relations : trs2){
                clone.setRelationList(relations);
                GroupValueIndex gvi = filterValue.createFilterIndex(clone, targetKey);
                if (result == null) {
                    result = gvi;
                } else {
                    result = result.AND(gvi);
                }
            }
        } else {
            // Without explicit paths every discovered path is tried and the results ORed. A row
            // passes if it matches through any path, whereas explicit paths above are ANDed.
            for(BITableRelation[] relations : trs1){
                clone.setRelationList(relations);
                GroupValueIndex gvi = filterValue.createFilterIndex(clone, targetKey);
                if (result == null) {
                    result = gvi;
                } else {
                    result = result.OR(gvi);
                }
            }
        }
        return result;

    }


    /**
     * 判断是否可以进行按排序下载，judge if it can download with desc or asc
     *
     * @param xdimensions all dimensions
     * @return return if it can download with desc or asc
     */
    public static boolean isSortedConsistently(BIDimension[] xdimensions) {
        //只有当排序的目标是一个值，并且排序的类型都一样的时候，才能视为是可排序的
        if (xdimensions.length == 0) {
            return false;
        }
        // No dimensions, or a first dimension without a sort target, returns false. Every later
        // dimension must match the first in sort target and sort type.
        BIDimension fi = xdimensions[0];
        if (fi.getSortTarget() == null) {
            return false;
        }
        for (int i = 1; i < xdimensions.length; i++) {
            if (!(ComparatorUtils.equals(fi.getSortTarget(), xdimensions[i].getSortTarget()) && fi.getSortType() == xdimensions[i].getSortType())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 构建表中各行所选字段值的json数据
     * @param row    选择的字段的标志和日期类型
     * @param tableIndex    表
     * @param downloadRowNum    下载行数
     * @param idInfo    session
     */
    public static JSONArray buildRowJsonArray(JSONArray row, final CubeTable tableIndex, int downloadRowNum, BIDesignSessionIDInfo idInfo) throws Exception {
        // Returns one JSON array per row, holding the selected field values in order. Date values
        // are turned into text by their date type.
        final JSONArray dataArray = new JSONArray();

        // Entries of row are either objects with field_name and an optional date_type, or plain
        // values whose string form is the field name. dateType defaults to 0.
        final int length = row.length();
        final int[] fieldIndexs = new int[length];
        final int[] dateType = new int[length];
        for(int i =0; i< length; i++){
            Object jo = row.get(i);
            if(jo instanceof JSONObject){
                String field = ((JSONObject) jo).getString("field_name");
                fieldIndexs[i] = tableIndex.getColumnIndex(field);
                //时间类型
                if (((JSONObject) jo).has("date_type")) {
                    dateType[i] = Integer.parseInt(((JSONObject) jo).getString("date_type"));
                }
            }else{
                fieldIndexs[i] = tableIndex.getColumnIndex(jo.toString());
            }
        }

        final int limit = downloadRowNum;

        // Without a session every shown row is used. With one, the session's filter for this table
        // selects rows.
        GroupValueIndex gvi = idInfo ==null ? tableIndex.getAllShowIndex() : idInfo.createFilterGvi(tableIndex.getTableKey());
        // Traversal stops when the action returns true. Since count is at least 1 when compared, a
        // limit of 0 or less never matches and every row is exported.
        gvi.BrokenableTraversal(new BrokenTraversalAction() {
            int count = 0;

            @Override
            public boolean actionPerformed(int rowIndex) {
                JSONArray rowArray = new JSONArray();
                for (int i = 0; i < length; i++) {
                    // Date values become text. Type 1 gives the year, 2 a quarter label from the
                    // month, 3 the month and 4 the weekday name ("E"). 0 and any other type give
                    // the full date.
                    Object object = tableIndex.getRowValue(fieldIndexs[i], rowIndex);
                    if(object instanceof java.util.Date) {
                        String format = "";
                        switch (dateType[i]){
                            case 0:
                                format = "yyyy年MM月dd日";
                                break;
                            case 1:
                                format = "yyyy年";
                                break;
                            case 2:
                                // getMonth() 从0开始
                                int month = ((java.util.Date) object).getMonth() + 1;
                                if(month >= 1 && month <= 3){
                                    format = "第一季度";
                                }
                                else if(month >= 4 && month <= 6){
                                    format = "第二季度";
                                }
                                else if(month >= 7 && month <= 9){
                                    format = "第三季度";
                                }
                                else{
                                    format = "第四季度";
                                }
                                break;
                            case 3:
                                format = "MM月";
                                break;
                            case 4:
                                format = "E";
                                break;
                            default:
                                format = "yyyy年MM月dd日";
                                break;

                        }
                        object = new SimpleDateFormat(format).format(object);
                    }
                    // Null values are left out, so a row's array can be shorter than the field
                    // list and later values shift left.
                    if (object != null) {
                        rowArray.put(object);
                    }
                }
                dataArray.put(rowArray);
                count++;
                return count == limit;
            }
        });
        return dataArray;
    }

    //打印处理数据的耗时
    public static void printTimeCost(String tag, int i, long s) {
        // Prints to standard output; nothing is logged.
        System.out.println(tag + "：" + i + "消耗时间:" + DateUtils.timeCostFrom(s));
    }

    //打印出来处理进度
    public static void printProgress(String tag, int i, long total, long s) {
        // Percent is rounded to two decimals. Example: i = 250, total 1000 → 25.0. Remaining time
        // is cost/i×total − cost: 5000 ms spent gives 20000 − 5000 = 15000 ms.
        long now = System.currentTimeMillis();
        long cost = now - s;
        System.out.println(tag + "：" + Math.round((float) i / total * 10000.0F) / 100.0F + "% 预计还有" + DateUtils.miliisecondCostAsString((long) ((float) cost / i * total) - cost) + "完成");
    }

    /**
     * 将结果集中的数据根据BITable的类型注入进对应得类
     * @param resultSet    结果集
     * @param table        表
     * @param i            列序号
     * @param fromEncoding 原编码
     * @param toEncoding   目标编码
     * @param needConvert  是否转换编码
     * @return 值
     */
    public static Object getResultSetValue(ResultSet resultSet, BITable table, int i, String fromEncoding, String toEncoding, boolean needConvert){
        // i is the table's zero-based column, and JDBC columns start at 1, hence i + 1. Any
        // failure, including metadata lookup, gives null.
        Object value = null;
        try{
            int type = table.getBIColumn(i).getBitype();
            // Bitype 3 is read as a Timestamp; a failed read leaves null.
            if (type == 3) {
                Timestamp objectValue = null;
                try {
                    objectValue = resultSet.getTimestamp(i + 1);
                } catch (Exception e) {

                }
                value = objectValue;
            }
            //数字可能丢数据
            else if (type == 0) {
                // getDouble returns 0 for SQL NULL, so a null number arrives as 0.0 here.
                double objectValue = resultSet.getDouble(i + 1);
                value = new Double(objectValue);
            } else {
                String objectValue = resultSet.getString(i + 1);
                if (needConvert) {
                    objectValue = convertEncoding(objectValue, fromEncoding, toEncoding);
                }
                value = objectValue;
            }
        }catch (Exception e){
            value = null;
        }
        return value;
    }

    /**
     * 字符串编码转换
     * @param str          字符串
     * @param fromEncoding 原编码
     * @param toEncoding   目标编码
     * @return 转换后的字符串
     */
    public static String convertEncoding(String str, String fromEncoding, String toEncoding){
        // Re-encodes by taking the bytes under fromEncoding and decoding them as toEncoding. Null
        // input is returned as is. An unsupported encoding is logged and the input returned
        // unchanged.
        if(str != null){
            try {
                return new String(str.getBytes(fromEncoding), toEncoding);
            } catch (UnsupportedEncodingException e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
        }
        return str;
    }

    /**
     * Values are read from the data model and converted by the column's bitype. A failed read
     * leaves null.
     */
    public static Object getModelValue(DataModel model, BITable table, int row, int col) {
        Object value = null;
        int type = table.getBIColumn(col).getBitype();
        Object objectValue = null;
        try {
            objectValue = model.getValueAt(row, col);
        } catch (Exception e) {

        }
        // Primitive.NULL is treated like null. Types 3 and 0 cast the raw value to Date and
        // Number, so the model must hold those types there; others become their toString().
        if (type == 3) {
            Date dateValue = null;
            if(objectValue != null && objectValue != Primitive.NULL) {
                dateValue = (Date)objectValue;
            }
            value = dateValue;
        }
        //数字可能丢数据
        else if (type == 0) {
            Number numberValue = null;
            if(objectValue != null && objectValue != Primitive.NULL){
                numberValue =(Number)objectValue;
            }
            value = numberValue;
        } else {
            value = objectValue == null || objectValue == Primitive.NULL ? null : objectValue.toString();
        }
        return value;
    }
    /**
     * 获得要更新的地方的计数
     * @return 更新的地方计数
     */
    public static int getNeedUpdateCount() {
        // Compares the packs in analysis use with the latest packs. The count is a change total,
        // not a list of changes.
        int updateCount = 0;
        BIBusiPack[] allPacks = BIInterfaceAdapter.getBIBusiPackManager().getAllAnalysisUseBIPack();
        BIBusiPack[] currentVersionAllPacks = BIInterfaceAdapter.getBIBusiPackManager().getLastestedPackage();
        for (int i = 0; i < currentVersionAllPacks.length; i++) {
            BIBusiPack newPack = currentVersionAllPacks[i];
            BIBusiPack oldPack = findPackByName(allPacks, newPack.getName());
            // A pack that is new counts its tables, and at least 1 when it has none.
            if (oldPack == null) {
                int tc = newPack.getCountOfTables();
                updateCount += (tc == 0 ? 1 : tc);
                continue;
            }
            int updateCountMiddle = countPackChanges(oldPack, newPack);
            updateCount += updateCountMiddle;
        }
        // Packs that no longer exist are counted the same way.
        for (int i = 0; i < allPacks.length; i++) {
            BIBusiPack oldPack = allPacks[i];
            BIBusiPack newPack = findPackByName(currentVersionAllPacks, oldPack.getName());
            if (newPack == null) {
                int tc = oldPack.getCountOfTables();
                updateCount += (tc == 0 ? 1 : tc);
            }
        }
        // Connection and formula changes are added before pack groups are compared.
        updateCount += BIConnectionManager.getInstance().getAllConnectionAndFormulaChanges();
        Map packgroups = BIInterfaceAdapter.getBIBusiPackManager().getAnalysisUsePackGroup();
        Map currentPackGroups = BIInterfaceAdapter.getBIBusiPackManager().getLastestedPackGroup();
        Iterator it = packgroups.entrySet().iterator();
        Iterator currentIt = currentPackGroups.entrySet().iterator();
        // Pack groups are compared pairwise in iteration order, and only while nothing else has
        // changed. A key mismatch, size mismatch or inner order mismatch adds 1 and ends the
        // comparison.
        while (currentIt.hasNext() && it.hasNext() && updateCount == 0) {
            Map.Entry<String, ArrayList<String>> oldEntry = (Map.Entry<String, ArrayList<String>>) it.next();
            Map.Entry<String, ArrayList<String>> nowEntry = (Map.Entry<String, ArrayList<String>>) currentIt.next();
            if (!ComparatorUtils.equals(oldEntry.getKey(), nowEntry.getKey())) {
                updateCount++;
                break;
            }
            ArrayList<String> oldPackGroupInnerPacks = oldEntry.getValue();
            ArrayList<String> currentPackGroupInnerPacks = nowEntry.getValue();
            if (oldPackGroupInnerPacks.size() != currentPackGroupInnerPacks.size()) {
                updateCount++;
                break;
            }
            for (int i = 0; i < currentPackGroupInnerPacks.size(); i++) {
                if (!ComparatorUtils.equals(currentPackGroupInnerPacks.get(i), oldPackGroupInnerPacks.get(i))) {
                    updateCount++;
                    break;
                }
            }
        }
        //一边遍历完另一边还有剩余，说明有变化，所以给加1
        if (updateCount == 0 && (it.hasNext() || currentIt.hasNext())) {
            updateCount++;
        }
        return updateCount;
    }

    /**
     * 统计两个版本的业务包之间的变化数
     */
    private static int countPackChanges(BIBusiPack oldPack, BIBusiPack newPack) {
        // Connections only in the old pack count their tables, at least 1. Shared connections
        // count table differences.
        int updateCount = 0;
        Iterator its = oldPack.getConnectionIterator();
        while (its.hasNext()) {
            Map.Entry<String, BIAbstractBusiTable[]> entry = (Map.Entry<String, BIAbstractBusiTable[]>) its.next();
            String md5Connection = entry.getKey();
            BIAbstractBusiTable[] oldTables = entry.getValue();
            BIAbstractBusiTable[] newTables = getTablesByConnection(newPack, md5Connection);
            if (newTables == null) {
                updateCount += oldTables.length;
                if (oldTables.length == 0) {
                    updateCount++;
                }
                continue;
            }
            updateCount += countTableChanges(oldTables, newTables);
        }
        // Connections only in the new pack are counted the same way, at least 1 when they hold no
        // tables.
        Iterator its2 = newPack.getConnectionIterator();
        while (its2.hasNext()) {
            Map.Entry<String, BIAbstractBusiTable[]> entry = (Map.Entry<String, BIAbstractBusiTable[]>) its2.next();
            String md5Connection = entry.getKey();
            BIAbstractBusiTable[] newTables = entry.getValue();
            BIAbstractBusiTable[] oldTables = getTablesByConnection(oldPack, md5Connection);
            if (oldTables == null) {
                updateCount += newTables.length;
                if (newTables.length == 0) {
                    updateCount++;
                }
            }
        }
        // A different author adds one more change.
        boolean authorEquals = oldPack.authorEquals(newPack);
        if (!authorEquals) {
            updateCount++;
        }
        return updateCount;
    }

    /**
     * Example: old {A, B}, new {B', C} where B' has changed fields → A removed 1 + B changed 1 + C
     * added 1 = 3.
     */
    private static int countTableChanges(BIAbstractBusiTable[] oldTables, BIAbstractBusiTable[] newTables) {
        int updateCount = 0;
        for (int i = 0; i < oldTables.length; i++) {
            BIAbstractBusiTable oldTable = oldTables[i];
            String sc = oldTable.getSchema();
            String md5Table = oldTable.getMd5TableName();
            String tn = oldTable.getName();
            String dbl = oldTable.getDBLink();
            BIAbstractBusiTable newTable = findMatchingTable(newTables, sc, md5Table, tn, dbl);
            if (newTable == null) {
                //删除的表计一次
                updateCount++;
            } else {
                updateCount += countFieldChanges(oldTable, newTable);
            }
        }
        for (int i = 0; i < newTables.length; i++) {
            BIAbstractBusiTable newTable = newTables[i];
            String sc = newTable.getSchema();
            String tn = newTable.getName();
            String dbl = newTable.getDBLink();
            String md5Table = newTable.getMd5TableName();
            if (findMatchingTable(oldTables, sc, md5Table, tn, dbl) == null) {
                //新加表必须更新
                updateCount++;
            }
        }
        return updateCount;
    }

    private static int countFieldChanges(BIAbstractBusiTable oldTable, BIAbstractBusiTable newTable) {
        return oldTable.fieldEquals(newTable) ? 0 : 1;
    }

    /**
     * Tables match only when schema, name, dbLink and md5 name are all equal under the
     * null-tolerant ComparatorUtils.equals. The first match is returned.
     */
    private static BIAbstractBusiTable findMatchingTable(BIAbstractBusiTable[] tables, String schema, String md5tn, String tableName, String dbLink) {
        for (int i = 0; i < tables.length; i++) {
            BIAbstractBusiTable t = tables[i];
            String tsc = t.getSchema();
            String tn = t.getName();
            String dbl = t.getDBLink();
            String md5 = t.getMd5TableName();
            if (ComparatorUtils.equals(schema, tsc) && ComparatorUtils.equals(tableName, tn) && ComparatorUtils.equals(dbLink, dbl) && ComparatorUtils.equals(md5tn, md5)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Callers treat null as the connection being absent from the pack.
     */
    private static BIAbstractBusiTable[] getTablesByConnection(BIBusiPack pack, String connectionName) {
        return pack.getBusiTablesByConnectionName(connectionName);
    }

    /**
     * 寻找该表的最新版本
     * @param tablekey 表
     * @return 找不到时返回null
     */
    public static BIAbstractBusiTable findLatestTable(BITableKey tablekey) {
        // Scans the latest packs in order and returns the first matching table, even when several
        // packs hold it.
        BIBusiPack [] packs = BIBusiPackManager.getInstance().getLastestedPackage();
        if(packs == null) {
            return null;
        }
        for(int i = 0; i < packs.length; i++) {
            BIAbstractBusiTable[] tables = packs[i].getBusiTablesByConnectionName(tablekey.getDbName());
            if(tables == null) {
                continue;
            }
            for(int j = 0; j < tables.length; j++) {
                if(tables[j].tableEquals(tablekey)) {
                    return tables[j];
                }
            }
        }
        return null;
    }

    /**
     * 寻找业务包保存预览中的表
     * @param packageName 业务包名称
     * @param tablekey    表
     * @return 找不到时返回null
     */
    public static BIAbstractBusiTable findFinalTable(String packageName, BITableKey tablekey) {
        // Looks only inside the final version of the named pack, within the key's connection.
        BIBusiPack pack = BIBusiPackManager.getInstance().getFinalVersionOfPackByName(packageName);
        if(pack == null) {
            return null;
        }
        BIAbstractBusiTable[] tables = pack.getBusiTablesByConnectionName(tablekey.getDbName());
        if(tables == null) {
            return null;
        }
        for(int i = 0; i < tables.length; i++) {
            if(tables[i].tableEquals(tablekey)) {
                return tables[i];
            }
        }
        return null;
    }

    /**
     * Same scan as findLatestTable but returns the pack that holds the table.
     */
    public static BIBusiPack findLatestPackByKey(BITableKey tablekey) {
        BIBusiPack [] packs = BIBusiPackManager.getInstance().getLastestedPackage();
        if(packs == null) {
            return null;
        }
        for(int i = 0; i < packs.length; i++) {
            BIAbstractBusiTable[] tables = packs[i].getBusiTablesByConnectionName(tablekey.getDbName());
            if(tables == null) {
                continue;
            }
            for(int j = 0; j < tables.length; j++) {
                if(tables[j].tableEquals(tablekey)) {
                    return packs[i];
                }
            }
        }
        return null;
    }

    /**
     * Same scan as findLatestTable over the packs in analysis use.
     */
    public static BIAbstractBusiTable findAnalysisTable(BITableKey tablekey) {
        BIBusiPack [] packs = BIBusiPackManager.getInstance().getAllAnalysisUseBIPack();
        if(packs == null) {
            return null;
        }
        for(int i = 0; i < packs.length; i++) {
            BIAbstractBusiTable[] tables = packs[i].getBusiTablesByConnectionName(tablekey.getDbName());
            if(tables == null) {
                continue;
            }
            for(int j = 0; j < tables.length; j++) {
                if(tables[j].tableEquals(tablekey)) {
                    return tables[j];
                }
            }
        }
        return null;
    }

    /**
     * Same scan over caller-supplied packs. A null array gives null.
     */
    public static BIAbstractBusiTable findTableInPacks(BITableKey tablekey, BIBusiPack[] packs) {
        if(packs == null) {
            return null;
        }
        for(int i = 0; i < packs.length; i++) {
            BIAbstractBusiTable[] tables = packs[i].getBusiTablesByConnectionName(tablekey.getDbName());
            if(tables == null) {
                continue;
            }
            for(int j = 0; j < tables.length; j++) {
                if(tables[j].tableEquals(tablekey)) {
                    return tables[j];
                }
            }
        }
        return null;
    }

    /**
     * Linear scan; the first pack whose name equals the given name wins.
     */
    private static BIBusiPack findPackByName(BIBusiPack[] allPacks, String name) {
        for (int i = 0; i < allPacks.length; i++) {
            if (ComparatorUtils.equals(allPacks[i].getName(), name)) {
                return allPacks[i];
            }
        }
        return null;
    }

    /**
     * 获得表转换器
     * @param sql
     * @param dbLink
     * @param schema
     * @return 表转换器
     */
    public static BITableTranslater getTableTranslater2(String sql, String dbLink, String schema) {
        return BIConnectionManager.getInstance().getTableTranslater(sql, dbLink, schema);
    }

    /**
     * Delegates to getTableTranslater2, passing its three arguments in the same order.
     */
    public static BITableTranslater getTableTranslater(String dbName, String schema, String tableName) {
        return getTableTranslater2(dbName, schema, tableName);
    }

    /**
     * 保存转换器的json
     * @param json
     * @throws JSONException
     */
    public static void saveTranslaterJson(JSONObject json) throws JSONException {
        // The JSON is first passed to addTranslationCount and then saved, so whatever that call
        // adds is part of what is stored.
        BIBaseUtils.addTranslationCount(json);
        BIConnectionManager.getInstance().saveTableTranslaterByJson(json);

    }

    /**
     * 获取关联表中与给定值相连的字段唯一值
     *
     * @param from       出发表
     * @param fieldValue 表关联的表的字段的唯一值
     * @param unionFrom  需要得到更新的表的字段
     * @param fieldKey   关联字段
     * @return 排序后的唯一值
     */
    public static Object[] getConnectedUniqueValues(BITableKey from, Object fieldValue, ColumnKey unionFrom, ColumnKey fieldKey) {
        // Null relation lists are treated as empty.
        BITableRelation[] relations = fieldKey.getRelationList(from);
        if (relations == null) {
            relations = new BITableRelation[0];
        }

        BITableRelation[] unionR = unionFrom.getRelationList(from);
        if (unionR == null) {
            unionR = new BITableRelation[0];
        }

        // Takes the leading relations.length − unionR.length relations of the field's path.
        // Example: 3 and 1 → the first 2. unionR must not be longer than relations.
        BITableRelation[] difference = new BITableRelation[relations.length - unionR.length];
        System.arraycopy(relations, 0, difference, 0, difference.length);
        // The TreeSet sorts values with the field's comparator and merges equal ones. Null values
        // are skipped below.
        TreeSet<Object> set = new TreeSet<Object>(fieldKey.getComparator());
        //需要得到的更新表的字段
        CubeTable tableIndex = CubeIndexManager.getInstance().getTableIndex(unionFrom);
        ConnectionRowGetter connectionRowGetter = new ConnectionRowGetter(DetailExecutor.creatDirectTableConnection(difference));
        // Both column indexes are resolved against unionFrom's table index.
        Object[] columnFilterValues = connectionRowGetter.getConnectedValues(unionFrom, fieldValue, unionFrom.getColumnIndex(tableIndex), fieldKey.getColumnIndex(tableIndex));
        int length = columnFilterValues.length;
        for (int i = 0; i < length; i++) {
            if (columnFilterValues[i] != null) {
                set.add(columnFilterValues[i]);
            }
        }
        return set.toArray(new Object[set.size()]);
    }

    /**
     * 求两个GroupValueIndex的and操作，第一个为null时返回第二个
     *
     * @param gvi1 第一个索引
     * @param gvi2 第二个索引
     * @return 第一个为null时返回第二个，否则两个and操作
     */
    public static GroupValueIndex andIndexes(GroupValueIndex gvi1, GroupValueIndex gvi2) {
        // Only gvi1 is null-checked. A null gvi2 with a non-null gvi1 goes to AND as is.
        if(gvi1 == null) {
            return gvi2;
        }
        return gvi1.AND(gvi2);
    }

    /**
     * 求两个GroupValueIndex的or操作，第一个为null时返回第二个
     *
     * @param gvi1 第一个索引
     * @param gvi2 第二个索引
     * @return 第一个为null时返回第二个，否则两个or操作
     */
    public static GroupValueIndex orIndexesNullable(GroupValueIndex gvi1, GroupValueIndex gvi2) {
        if(gvi1 == null) {
            return gvi2;
        }
        return gvi1.OR(gvi2);
    }

    /**
     * The field's table name is used as the ID of an MD5 table. When no such table exists, the
     * field itself is returned.
     */
    public static BIFieldDefine getFieldDefineWithMd5(BITableField field) {
        BIMD5BusiTable table = BIDataSourceManager.getInstance().getMD5TableByID(field.getTableName());
        if(table == null) {
            return field;
        }
        // The md5 name of the field is stored through setTableName on a new BITableField built
        // from the field. The original field is left as it was.
        String md5Field = table.getMD5NameByFieldName(field.getFieldName());
        BITableField md5field = new BITableField(field);
        md5field.setTableName(md5Field);
        return md5field;
    }
}
