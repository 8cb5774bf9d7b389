/*
 * Runs one background worker that takes cube build tasks from a shared queue in order and rebuilds
 * table indexes, relation indexes and link indexes for the packs in the current generating object.
 * Callers and per-frequency timers enqueue tasks through addTask, which wakes the worker. The
 * worker drains consecutive single-table tasks as one group; any other task runs a full or check
 * build via scheduleGenerateCubes. Every build ends in doSthOthers, which builds relations and
 * link indexes in a fixed order, swaps the freshly built files in, and reloads the table-to-pack
 * map used by analysis. generatingTask and generatedTask expose progress while the queue holds
 * waiting work.
 */
package com.fr.bi.cube.engine;

import com.fr.base.FRContext;
import com.fr.bi.VT4FBI;
import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.aconfig.BIBusiPack;
import com.fr.bi.aconfig.BIBusiPackManager;
import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.aconfig.BIDataSourceManager;
import com.fr.bi.aconfig.BIETLBusiTable;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.aconfig.BITableFieldRelation;
import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.aconfig.UpdateFrequery;
import com.fr.bi.aconfig.singletable.SingleTableUpdateAction;
import com.fr.bi.aconfig.userInfo.BILoginUserInfo;
import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.index.build.AbstractIndexTable;
import com.fr.bi.cube.engine.index.build.CubeGenerateTask;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.build.GeneratingTableIndexManager;
import com.fr.bi.cube.engine.index.build.IncrementalIndexTable;
import com.fr.bi.cube.engine.index.build.LinkIndexGenerator;
import com.fr.bi.cube.engine.index.build.LinkedIndexBuilder;
import com.fr.bi.cube.engine.index.build.RelationIndexGenerator;
import com.fr.bi.cube.engine.index.build.TableIncreaseIndexLoader;
import com.fr.bi.cube.engine.index.build.TableIndexProvider;
import com.fr.bi.cube.engine.store.BIETLTableKey;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.BITableField;
import com.fr.bi.data.BITableKey;
import com.fr.bi.data.db.BITable;
import com.fr.bi.data.tabledatapackage.BIAbstractDataSource;
import com.fr.bi.data.tabledatapackage.BIDataSource;
import com.fr.bi.log.BILogManager;
import com.fr.general.ComparatorUtils;
import com.fr.general.DateUtils;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Singleton built on the inherited static biCubeManager; creating it schedules the update timers
 * and starts the worker thread, so getInstance must be called before any task can run.
 */
public class SingleCubeManager extends CubeManager {

    /**
     * Pending tasks in arrival order; callers on any thread add or remove entries while the worker
     * peeks and polls, hence the concurrent queue.
     */
    private Queue<CubeTask> generater = new ConcurrentLinkedQueue<CubeTask>();
    /**
     * Last task the worker finished, set only after generatingTask.end() returns.
     */
    private CubeTask generatedTask;
    /**
     * Task currently being built, or null while the worker is idle or waiting; for grouped
     * single-table work it holds the SingleTableGroupTask.
     */
    private CubeTask generatingTask;
    /**
     * The only consumer of generater; it also serves as the monitor for wait/notify between
     * addTask and the worker.
     */
    private CubeThread cubeThread = new CubeThread();

    /**
     * Lazily creates the instance under the class lock, so concurrent first calls still build just
     * one manager and start just one worker.
     */
    public static synchronized SingleCubeManager getInstance() {
        if (biCubeManager == null) {
            biCubeManager = new SingleCubeManager();
        }
        return (SingleCubeManager) biCubeManager;
    }

    /**
     * Private so creation goes through getInstance; timers are reset before the worker starts, and
     * the log line marks server start.
     */
    private SingleCubeManager() {
        resetCubeGenerationHour();
        cubeThread.start();
        System.out.println(getCurrentDateTime() + " BI服务器启动");
    }

    public CubeTask getGeneratedTask() {
        return generatedTask;
    }

    public CubeTask getGeneratingTask() {
        return generatingTask;
    }

    /**
     * Checks the running task as well as the queue for type 0; reading generatingTask into a local
     * keeps the null check and getTaskType on the same object even if the worker clears the field
     * meanwhile.
     */
    public boolean hasCheckTask() {
        CubeTask task = generatingTask;
        if (task != null && task.getTaskType() == 0) {
            return true;
        }
        for (CubeTask cubeTask : generater) {
            if (cubeTask.getTaskType() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only at waiting tasks for type 1; a type 1 task already running is not counted here.
     */
    public boolean hasAllTask() {
        for (CubeTask task : generater) {
            if (task.getTaskType() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false and enqueues nothing when an equal task already waits, so repeated timer fires
     * or clicks do not pile up duplicate builds.
     */
    @Override
    public boolean addTask(CubeTask task) {
        if (hasTask(task)) {
            return false;
        }

        // The task is queued before notifying, so the worker's recheck of the queue size under the
        // same lock sees it and never sleeps past it.
        generater.add(task);

        synchronized (cubeThread) {
            cubeThread.notifyAll();

        }

        return true;
    }

    /**
     * Equality comes from ComparatorUtils.equals on the tasks, and only waiting tasks are
     * compared; the running task does not count as a duplicate.
     */
    public boolean hasTask(CubeTask task) {
        for (CubeTask t : generater) {
            if (ComparatorUtils.equals(t, task)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops every waiting task whose UUID matches; a task already taken by the worker keeps
     * running.
     */
    public void removeTask(String uuid) {
        Iterator<CubeTask> it = generater.iterator();
        while (it.hasNext()) {
            CubeTask t = it.next();
            if (ComparatorUtils.equals(t.getUUID(), uuid)) {
                it.remove();
            }
        }
    }

    /**
     * Cancels and discards all earlier timers before creating new ones, so calling this after a
     * schedule change leaves no old schedule firing.
     */
    @Override
    public void resetCubeGenerationHour() {
        if (timerList != null) {
            for (int i = 0; i < timerList.size(); i++) {
                timerList.get(i).cancel();
            }
            timerList.clear();
        }
        timerList = new ArrayList<Timer>();

        // 每个更新频率各设置一个计时器
        Iterator it = BIInterfaceAdapter.getBIBusiPackManager().getUpdateFrequeryIterator();
        // One Timer per update frequency; each fires first at the next date computed from its hour
        // and day count, then repeats every interval derived from that day count.
        while (it.hasNext()) {
            Timer timer = new Timer();
            UpdateFrequery frequery = (UpdateFrequery) it.next();
            int hour = frequery.getUpdateHour();
            int day = frequery.getFrequency();

            Date nextDate = CubeEngineUtils.getNextRunDate(hour, day);
            long l = CubeEngineUtils.getIntervalMillis(day);
            // Each fire only enqueues a new AllTask; the worker does the build, and addTask
            // silently drops it if an equal task is already waiting.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getCubeManager().addTask(new AllTask());
                }
            }, nextDate, l);
            timerList.add(timer);

        }
    }


    /**
     * Loads the current table columns and enqueues a CheckTask on a fresh thread, so the caller
     * returns at once; status setters run before the task is queued.
     */
    @Override
    public void generateCubes() {
        final CubeThread t = cubeThread;
        synchronized (t) {
            new Thread() {
                @Override
                public void run() {
                    CubeIndexManager.getInstance().setStatus((byte) 2);
                    loadCurrentTableColumns();
                    setStatue((byte) 2);
                    addTask(new CheckTask());
                }
            }.start();
        }
    }

    /**
     * The inner finally runs doSthOthers whether or not the basic tables succeed, passing that
     * outcome; the outer catch swallows any Throwable so the worker thread survives a failed build
     * and moves to the next task.
     */
    private void scheduleGenerateCubes(boolean needNewThread) {
        try {
            // Wipes the shared temp folder first so no files left from an earlier run mix into
            // this one.
            deleteTempFolder();
            System.out.println(getCurrentDateTime() + " 开始构建多维数据库");
            CubeIndexManager.getInstance().releaseAll();
            BILogManager.getInstance().logStart();
            long s_start = System.currentTimeMillis();
            setStatue((byte) 1);
            boolean basicTablesBuilt = false;
            try {
                scheduleGenerateBasicTable(needNewThread);
                basicTablesBuilt = true;
            } finally {
                doSthOthers(needNewThread, s_start, basicTablesBuilt);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: relations need the basic table indexes, the first link indexes need the
     * relations found, and linked indexes come after the basic link indexes. Files are swapped
     * only after all of that. When the basic tables failed, the run only ends: nothing is linked
     * or swapped in.
     */
    private void doSthOthers(boolean needNewThread, long s_start, boolean basicTablesBuilt) {
        // The generating table set is computed before the early return, so it reflects every table
        // in the packs plus the login user table, not only those built this run.
        Set<BITableKey> set = createGenerateTables();
        try {
            // With basicTablesBuilt false nothing is linked or swapped, but the finally block
            // below still closes the generation and reloads columns.
            if (!basicTablesBuilt) {
                return;
            }
            HashSet<BITableRelation> relationInUse = new HashSet<BITableRelation>();
            BILogManager.getInstance().logRelationStart();
            generateRelations(set, relationInUse);
            generateFirstLinkIndex(needNewThread, relationInUse);
            gengerateBasicLinkIndex(needNewThread);
            Set<ColumnFieldKey> useKey = getRelationInUse();
            generateLinkedIndex(useKey, needNewThread);
          
            System.out.println("开始替换旧文件，停止所有分析");
            long t = System.currentTimeMillis();
            GeneratingTableIndexManager.getInstance().releaseAll();
            CubeIndexManager.getInstance().setStatus((byte) 1);
            CubeIndexManager.getInstance().releaseAll();
            renameToCurrentDirect();
            System.out.println("替换完成！耗时：" + DateUtils.timeCostFrom(t));
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            BIConnectionManager.getInstance().finishGenerateCubes();
            BIInterfaceAdapter.getBIBusiPackManager().finishGenerateCubes();
            CubeIndexManager.getInstance().setStatus((byte) 2);
            loadTableColumns(getInstance().getGeneratringObject().getPacks());
            reCalculateNodes();
            setStatue((byte) 2);
            System.out.println(getCurrentDateTime() + " 构建多维度数据库总计耗时:" + DateUtils.timeCostFrom(s_start));
            BILogManager.getInstance().logEnd();
        }
    }

    /**
     * Keeps only relations whose two fields exist as columns in built indexes and whose tables are
     * both in set; each kept direction is added to relationInUse and to the generating object's
     * connection set and key maps.
     */
    private void generateRelations(Set<BITableKey> set, HashSet<BITableRelation> relationInUse) {
        Set<BITableRelation> connectionSet = getInstance().getGeneratringObject().getConnectionSet();
        Map<BITableKey, Set<BITableRelation>> primaryKeyMap = getInstance().getGeneratringObject().getPrimaryKeyMap();
        Map<BITableKey, Set<BITableRelation>> foreignKeyMap = getInstance().getGeneratringObject().getForeignKeyMap();
        // 筛选出索引中有的关联
        TableIndexProvider tableIndexProvider = GeneratingTableIndexManager.getInstance();
        for (BITableFieldRelation fieldRelation : getInstance().getGeneratringObject().getRelationSet()) {
            BITableField primary = fieldRelation.getFirstField();
            BITableField foreign = fieldRelation.getSecondField();
            CubeTable indexPrimary = tableIndexProvider.getTableIndex(primary);
            CubeTable indexForeign = tableIndexProvider.getTableIndex(foreign);
            // Example: a relation A.id to B.aid is skipped if B's index lacks column aid, or if
            // B's table key is missing from set.
            if (indexPrimary != null && indexForeign != null && indexPrimary.getColumnIndex(primary.getFieldName()) != -1
                    && indexForeign.getColumnIndex(foreign.getFieldName()) != -1
                    && set.contains(primary.createKey())
                    && set.contains(foreign.createKey())) {
                boolean same = false;
                // A direction is kept when its first field is a distinct column: A.id distinct
                // gives relation (A.id, B.aid); if B.aid is also distinct the reverse (B.aid,
                // A.id) is added too, so one field relation may yield two.
                if (tableIndexProvider.getTableIndex(primary).isDistinctColumn(primary)) {
                    same = true;
                    BITableRelation relation = new BITableRelation(primary, foreign);
                    relationInUse.add(relation);
                    addKeyToGenerateRelationMap(relation, connectionSet, primaryKeyMap, foreignKeyMap);
                }
                if (tableIndexProvider.getTableIndex(foreign).isDistinctColumn(foreign)) {
                    same = true;
                    BITableRelation relation = new BITableRelation(foreign, primary);
                    relationInUse.add(relation);
                    addKeyToGenerateRelationMap(relation, connectionSet, primaryKeyMap, foreignKeyMap);
                }
                // Neither side distinct means no usable direction; the relation is logged as an
                // error against the primary field and otherwise ignored.
                if (!same) {
                    BILogManager.getInstance().error_relation(new ColumnFieldKey(primary, new BITableRelation[]{new BITableRelation(primary, foreign)}), primary.toString() + "与" + foreign.toString() + "均不是distinct的");
                }
            }
        }
    }

    /**
     * Adds the relation to connectionSet and indexes it under both its primary table key and its
     * foreign table key, creating each bucket on first use.
     */
    private void addKeyToGenerateRelationMap(BITableRelation relation, Set<BITableRelation> connectionSet,
                                             Map<BITableKey, Set<BITableRelation>> primaryKeyMap, Map<BITableKey, Set<BITableRelation>> foreignKeyMap) {
        connectionSet.add(relation);
        BITableKey primarykey = relation.getPrimaryKey().createKey();
        BITableKey foreignkey = relation.getForeignKey().createKey();

        Set<BITableRelation> pkSet = primaryKeyMap.get(primarykey);
        if (pkSet == null) {
            pkSet = new HashSet<BITableRelation>();
            primaryKeyMap.put(primarykey, pkSet);
        }
        pkSet.add(relation);

        Set<BITableRelation> fkSet = foreignKeyMap.get(foreignkey);
        if (fkSet == null) {
            fkSet = new HashSet<BITableRelation>();
            foreignKeyMap.put(foreignkey, fkSet);
        }
        fkSet.add(relation);
    }


    /**
     * Rebuilds analysisTablePackage from scratch under its own lock, mapping each table key to the
     * names of every pack using it, then loads each table's index in parallel while still holding
     * the lock.
     */
    private void loadTableColumns(BIBusiPack[] packs) {
        List<Callable> loaders = new ArrayList<Callable>();
        // Holding the lock through the parallel load keeps other users of the map from seeing it
        // cleared or half rebuilt.
        synchronized (analysisTablePackage) {
            analysisTablePackage.clear();
            for (BIBusiPack pack : packs) {
                if (pack == null) {
                    continue;
                }
                Iterator it = pack.getConnectionIterator();
                while (it.hasNext()) {
                    Map.Entry<String, BIAbstractBusiTable[]> entry = (Map.Entry<String, BIAbstractBusiTable[]>) it.next();
                    String conName = entry.getKey();
                    BIAbstractBusiTable[] tables = entry.getValue();
                    for (BIAbstractBusiTable table : tables) {
                        BITableKey key = table.createIDTableKey();
                        // One loader per table occurrence, so a table found in packs A and B gets
                        // two loaders while its map entry becomes {A, B}.
                        loaders.add(new Tableloader(conName, key.getSchema(), key.getTableName(), key.getDBLink()));
                        Set<String> se = analysisTablePackage.get(key);
                        if (se == null) {
                            se = new HashSet<String>();
                            analysisTablePackage.put(key, se);
                        }
                        se.add(pack.getName());
                    }
                }
            }
            // Interruption during loading only sets the index manager status to 0; loaders already
            // finished keep their results.
            try {
                CubeEngineUtils.invokeAllDetailTasks(loaders);
            } catch (InterruptedException e) {
                CubeIndexManager.getInstance().setStatus((byte) 0);
            }
        }
    }

    /**
     * Uses the packs currently in use for analysis, unlike doSthOthers which reloads from the
     * generating object's packs.
     */
    private void loadCurrentTableColumns() {
        BIBusiPack[] packs = BIInterfaceAdapter.getBIBusiPackManager().getAllAnalysisUseBIPack();
        loadTableColumns(packs);
    }

    /**
     * Builds one LinkIndexGenerator per distinct basic relation among the in-use keys visible for
     * the generating user, runs them all in parallel, and logs interruption rather than
     * rethrowing.
     */
    private void generateLinkedIndex(Set<ColumnFieldKey> useKey, boolean needNewThread) {
        List<LinkIndexGenerator> tasks = new ArrayList<LinkIndexGenerator>();
        BIBusiPack[] packs = getInstance().getGeneratringObject().getPacks();
        BILoginUserInfo userInfo = getInstance().getGeneratringObject().getUserInfo();
        long l = System.currentTimeMillis();
        for (ColumnFieldKey key : useKey) {
            // Keys whose table is not contained in the packs for the current user info are skipped
            // and get no link index this run.
            if (CubeEngineUtils.containsTableKey(key.createKey(), packs, userInfo)) {
                addRelation2TaskList(tasks, key, needNewThread);
            }
        }
        try {
            CubeEngineUtils.invokeAllDetailTasks(tasks);
        } catch (InterruptedException e) {
            FRContext.getLogger().error(e.getMessage(), e);
        }
        System.out.println("使用中关联索引准备完毕, 耗时:" + DateUtils.timeCostFrom(l));

    }

    /**
     * Linear search for a generator with the same basic relation; a match absorbs the key,
     * otherwise a new generator starts a group, so keys k1 and k2 sharing a basic relation share
     * one generator.
     */
    private void addRelation2TaskList(List<LinkIndexGenerator> tasks, ColumnFieldKey key, boolean needNewThread) {
        for (int i = 0; i < tasks.size(); i++) {
            LinkIndexGenerator task = tasks.get(i);
            if (task.basicRealationEquals(key)) {
                task.addColumnFieldKey(key);
                return;
            }
        }
        tasks.add(new LinkIndexGenerator(key, needNewThread));
    }

    /**
     * Creates one builder per relation in use and runs the resulting tasks in parallel; builders
     * that yield no task are skipped.
     */
    private void generateFirstLinkIndex(boolean needNewThread, HashSet<BITableRelation> relations) {
        System.out.println("准备底层关联索引");
        long l = System.currentTimeMillis();
        Iterator<BITableRelation> it = relations.iterator();
        HashSet<CubeGenerateTask> tasks = new HashSet<CubeGenerateTask>();
        while (it.hasNext()) {
            BITableRelation relation = it.next();
            // needNewThread is passed through unchanged from the build entry point.
            LinkedIndexBuilder builder = new LinkedIndexBuilder(relation, needNewThread);
            CubeGenerateTask task = builder.createTask();
            if (task != null) {
                tasks.add(task);
            }
        }
        try {
            CubeEngineUtils.invokeAllDetailTasks(tasks);
        } catch (InterruptedException e) {
            FRContext.getLogger().error(e.getMessage(), e);
        }
        System.out.println("底层关联索引准备完毕, 耗时:" + DateUtils.timeCostFrom(l));
    }

    /**
     * Schedules one RelationIndexGenerator per table across all non-null packs, each given the
     * full pack list and the primary-key relation map filled by generateRelations, and runs them
     * in parallel.
     */
    private void gengerateBasicLinkIndex(boolean needNewThread) {
        System.out.println("准备基础关联索引");
        List<RelationIndexGenerator> tasks = new ArrayList<RelationIndexGenerator>();
        long l = System.currentTimeMillis();
        Map<BITableKey, Set<BITableRelation>> primaryMap = getInstance().getGeneratringObject().getPrimaryKeyMap();
        Set<BITableKey> set = new HashSet<BITableKey>();
        BIBusiPack[] packs = getInstance().getGeneratringObject().getPacks();
        for (BIBusiPack pack : packs) {
            if (pack == null) {
                continue;
            }
            Iterator it = pack.getConnectionIterator();
            while (it.hasNext()) {
                Map.Entry<String, BIAbstractBusiTable[]> entry = (Map.Entry<String, BIAbstractBusiTable[]>) it.next();
                String conName = entry.getKey();
                BIAbstractBusiTable[] tables = entry.getValue();
                for (int i = 0, len = tables.length; i < len; i++) {
                    String tableName = tables[i].getMd5TableName();
                    String schema = tables[i].getSchema();
                    String dbLink = tables[i].getDBLink();
                    // The set check skips a table already scheduled from another pack or
                    // connection so it is not processed twice.
                    if (set.contains(new BITableKey(conName, schema, tableName, dbLink))) {
                        continue;
                    }
                    set.add(new BITableKey(conName, schema, tableName, tables[i].getName(), dbLink));
                    tasks.add(new RelationIndexGenerator(packs, conName, schema, tableName, dbLink, needNewThread, primaryMap));
                }
            }
        }
        try {
            CubeEngineUtils.invokeAllDetailTasks(tasks);
        } catch (InterruptedException e) {
            FRContext.getLogger().error(e.getMessage(), e);
        }
        System.out.println("基础关联索引准备完毕, 耗时:" + DateUtils.timeCostFrom(l));
    }


    /**
     * Collects table keys from every pack, then fetches data and builds indexes level by level;
     * tables on the mining connection are kept apart and built one at a time afterwards by
     * generateTable, followed by the login user table.
     */
    private Set<BITableKey> scheduleGenerateBasicTable(boolean needNewThread) {
        BIBusiPack[] packs = getInstance().getGeneratringObject().getPacks();
        HashSet<BITableKey> set = new HashSet<BITableKey>();
        Set<String> miningSet = new TreeSet<String>();
        Map<Integer, HashSet<AbstractIndexTable>> levelMap = new HashMap<Integer, HashSet<AbstractIndexTable>>();
        HashSet<BITableKey> tableKeys = new HashSet<BITableKey>();
        HashSet<BITableKey> tableRelationSet = new HashSet<BITableKey>();
        for (BIBusiPack pack : packs) {
            if (pack == null) {
                continue;
            }
            Iterator it = pack.getConnectionIterator();
            while (it.hasNext()) {
                Map.Entry<String, BIAbstractBusiTable[]> entry = (Map.Entry<String, BIAbstractBusiTable[]>) it.next();
                String conName = entry.getKey();
                BIAbstractBusiTable[] tables = entry.getValue();
                // Mining tables are recorded by their md5 name only and never enter the level map.
                if (ComparatorUtils.equals(conName, "__FR_BI_MINING__")) {
                    for (int i = 0; i < tables.length; i++) {
                        miningSet.add(tables[i].getMd5TableName());
                    }
                } else {
                    for (int i = 0; i < tables.length; i++) {
                        tableKeys.addAll(tables[i].createTableKeys());
                        tableRelationSet.addAll(tables[i].createTableKeys());
                    }
                }
            }
        }
        addLinkedTables(tableKeys, tableRelationSet);
        // judgeWeek is true here, so tables whose update schedule equals 1 are left out of
        // scheduled builds.
        for (BITableKey key : tableRelationSet) {
            createMultiThreadTableLoaderList(levelMap, set, needNewThread, key, true);
        }

        try {
            System.out.println("开始从数据库取数");
            long t = System.currentTimeMillis();
            // Each level's tables receive the current last and next branch maps; after the level
            // finishes, the maps it filled become lastBranches for the following level and a fresh
            // map takes the next slot.
            Map lastBranches = new ConcurrentHashMap();
            Map nextBranches = new ConcurrentHashMap();
            // All tables of one level fetch concurrently, and the next level starts only after
            // invokeAllDetailTasks returns for this one.
            for (HashSet<AbstractIndexTable> map : levelMap.values()) {
                for (AbstractIndexTable table : map) {
                    table.setIncreaseInfo(lastBranches, nextBranches);
                }
                CubeEngineUtils.invokeAllDetailTasks(map);
                lastBranches.clear();
                lastBranches = nextBranches;
                nextBranches = new ConcurrentHashMap();
            }
            System.out.println("数据库取数完毕, 耗时:" + DateUtils.timeCostFrom(t));
            BILogManager.getInstance().logIndexStart();
            // Indexes are generated after all data is fetched, in ascending level order because
            // the TreeSet sorts the keys, and one table at a time on this thread.
            for (int i : new TreeSet<Integer>(levelMap.keySet())) {
                if (levelMap.containsKey(i)) {
                    for (AbstractIndexTable table : levelMap.get(i)) {
                        table.generateIndexes();
                    }
                }
            }
        } catch (InterruptedException e) {
            FRContext.getLogger().error(e.getMessage(), e);
        }
        // Still runs after an interruption above, since the catch only logs.
        generateUserInfoBasicTable(set, needNewThread, true);
        for (String tableName : miningSet) {
            generateTable(set, needNewThread, "__FR_BI_MINING__", null, tableName, "", null, true);
        }
        // The login user table key is added to the returned set so callers see it among the
        // generated tables.
        BILoginUserInfo userInfo = BIConnectionManager.getInstance().GeneratingUseGetLoginUserInfo();
        if (userInfo != null) {
            tableRelationSet.add(userInfo.getTableKey());
        }
        return tableRelationSet;
    }

    /**
     * Lists every table key in the generating packs, using md5 names and show names, plus the
     * login user table; nothing is built here.
     */
    private Set<BITableKey> createGenerateTables() {
        BIBusiPack[] packs = getInstance().getGeneratringObject().getPacks();
        HashSet<BITableKey> tableRelationSet = new HashSet<BITableKey>();
        for (BIBusiPack pack : packs) {
            if (pack == null) {
                continue;
            }
            Iterator it = pack.getConnectionIterator();
            while (it.hasNext()) {
                Map.Entry<String, BIAbstractBusiTable[]> entry = (Map.Entry<String, BIAbstractBusiTable[]>) it.next();
                String conName = entry.getKey();
                BIAbstractBusiTable[] tables = entry.getValue();
                for (int i = 0; i < tables.length; i++) {
                    tableRelationSet.add(
                            new BITableKey(conName, tables[i].getSchema(), tables[i].getMd5TableName(), tables[i].getName(), tables[i].getDBLink()));
                }
            }
        }
        BILoginUserInfo userInfo = getInstance().getGeneratringObject().getUserInfo();
        if (userInfo != null) {
            tableRelationSet.add(userInfo.getTableKey());
        }
        return tableRelationSet;
    }

    private void addLinkedTables(HashSet<BITableKey> tableKeys, HashSet<BITableKey> regenerateTables) {
    }

    /**
     * Builds the login user table when the generating object has user info with a table key; with
     * either absent it does nothing.
     */
    private void generateUserInfoBasicTable(Set<BITableKey> set, boolean cover, boolean judgeWeek) {
        BILoginUserInfo userInfo = getInstance().getGeneratringObject().getUserInfo();
        if (userInfo != null) {
            BITableKey key = userInfo.getTableKey();
            if (key != null) {
                generateTable(set, cover, key.getDbName(), key.getSchema(), key.getTableName(),
                        key.getShowName(), key.getDBLink(), judgeWeek);
            }
        }
    }

    /**
     * Decides for one table key whether and how it is rebuilt and puts the chosen builder into
     * levelMap under the key's level; set records handled keys so a table reached twice is
     * processed once.
     */
    private void createMultiThreadTableLoaderList(Map<Integer, HashSet<AbstractIndexTable>> levelMap, Set<BITableKey> set, boolean cover, BITableKey tableKey, boolean judgeWeek) {
// 加入主线程已经负责的表的集合
        String tn = tableKey.getTableName();
        String sch = tableKey.getSchema();
        String dbln = tableKey.getDBLink();
        String cn = tableKey.getDbName();
        String showName = tableKey.getShowName();
        String path = CubeEngineUtils.getCubeTablePath(cn, sch, tn, dbln);
        // ulp is true only when the existing cube files pass the version and column checks.
        boolean ulp = checkVersion(false, path, cn, sch, tn, dbln);
        BITableKey newKey = new BITableKey(cn, sch, tn, showName, dbln);
        if (!set.contains(newKey)) {
            set.add(newKey);
            // The table's temp folder is recreated empty before deciding, even when no builder
            // ends up scheduled.
            File fo = new File(CubeEngineUtils.getTempTablePath(cn, sch, tn, dbln));
            if (fo.exists()) {
                CubeEngineUtils.deleteRecursively(fo);
            }
            fo.mkdirs();
            //cover 是全量更新
            SingleTableUpdateAction singleUpdateAction = BIInterfaceAdapter.getBIBusiPackManager().getSingleTableUpdateAction(newKey);
            int version = getOldVersion(path, cn, sch, tn, dbln);
            AbstractIndexTable table = null;
            // An invalid or missing cube always gets a full AbstractIndexTable rebuild, whatever
            // cover says; a valid cube is rebuilt only when cover is true and judgeGenerableTable
            // allows it.
            if (!ulp) {
                table = new AbstractIndexTable(cn, sch, tn, showName, dbln, version);
                int level = 0;
                // Only BIETLTableKey carries a level; plain table keys always land in level 0.
                if (tableKey instanceof BIETLTableKey) {
                    level = ((BIETLTableKey) tableKey).getLevel();
                }
                if (levelMap.get(level) == null) {
                    levelMap.put(level, new HashSet<AbstractIndexTable>());
                }
                levelMap.get(level).add(table);
            } else if (cover && judgeGenerableTable(singleUpdateAction, judgeWeek, ulp)) {
                // 更新方式 1 为增量更新
                if (singleUpdateAction.getUpdateType() == 1) {
                    // When VT4FBI.supportIncrementUpdate() is false, an error is logged and table
                    // stays null, so nothing is scheduled for this key.
                    if (VT4FBI.supportIncrementUpdate()) {
                        table = new IncrementalIndexTable(cn, sch, tn, showName, dbln, version);
                    } else {
                        BILogManager.getInstance().error_table(new BITableKey(cn, sch, tn, showName, dbln), "增量跟新的表" + tn + "生成不成功原因：您当前许可文件没有增量更新权限");
                    }
                } else {
                    // An ETL key whose table cannot be found by md5 name leaves table null and the
                    // key is skipped; found tables use the increase loader only when
                    // supportIncrease() is true.
                    if (tableKey instanceof BIETLTableKey) {
                        BIETLBusiTable etlTable = (BIETLBusiTable) BIDataSourceManager.getInstance().getMD5TableByMD5NameOrChildName(tableKey.getTableName());
                        if (etlTable != null) {
                            if (etlTable.supportIncrease()) {
                                table = new TableIncreaseIndexLoader(cn, sch, tn, showName, dbln, version);
                            } else {
                                table = new AbstractIndexTable(cn, sch, tn, showName, dbln, version);
                            }
                        }
                    } else {
                        table = new AbstractIndexTable(cn, sch, tn, showName, dbln, version);
                    }
                }
                // The level bucket is created even when table is null, so levelMap may hold empty
                // sets.
                int level = 0;
                if (tableKey instanceof BIETLTableKey) {
                    level = ((BIETLTableKey) tableKey).getLevel();
                }
                if (levelMap.get(level) == null) {
                    levelMap.put(level, new HashSet<AbstractIndexTable>());
                }
                if (table != null) {
                    levelMap.get(level).add(table);
                }
            }
        }
    }

    /**
     * Parsed as (type != 2 && (!judgeWeek || schedule != 1)) || !ulp. Example: type 2 with a valid
     * cube gives false; the same type with an invalid cube gives true; type 0 with schedule 1 is
     * blocked only when judgeWeek is true.
     */
    private boolean judgeGenerableTable(SingleTableUpdateAction action, boolean judgeWeek, boolean ulp) {
        return action.getUpdateType() != 2 && (!judgeWeek || action.getUpdateSchedule() != 1) || !ulp;
    }

    /**
     * Builds one table synchronously on the calling thread when cover is set or its cube is
     * invalid, and the key is not yet in set; every failure is logged against the table instead of
     * thrown.
     */
    private void generateTable(Set<BITableKey> set, boolean cover, String cn, String sch, String tn, String showName, String dbln, boolean judgeWeek) {
        String path;
        try {
            path = CubeEngineUtils.getCubeTablePath(cn, sch, tn, dbln);
            boolean ulp = checkVersion(false, path, cn, sch, tn, dbln);
            // The set lookup uses a key without show name, while the key added below carries one.
            if ((cover || !ulp) && !set.contains(new BITableKey(cn, sch, tn, dbln))) {
                int version = getOldVersion(path, cn, sch, tn, dbln);
                File file = new File(CubeEngineUtils.getTempTablePath(cn, sch, tn, dbln));
                if (file.exists()) {
                    CubeEngineUtils.deleteRecursively(file);
                }
                file.mkdirs();
                BITableKey key = new BITableKey(cn, sch, tn, showName, dbln);
                set.add(key);
                SingleTableUpdateAction singleUpdateAction = BIInterfaceAdapter.getBIBusiPackManager().getSingleTableUpdateAction(key);
                // The temp folder is recreated and the key marked before this check, so a table
                // refused here still counts as handled.
                if (judgeGenerableTable(singleUpdateAction, judgeWeek, ulp)) {
                    AbstractIndexTable s = null;
                    s = new AbstractIndexTable(cn, sch, tn, showName, dbln, version);
                    long tt = System.currentTimeMillis();
                    try {
                        s.generateCube();
                        System.out.println("生成：" + cn + "." + tn + "耗时：" + DateUtils.timeCostFrom(tt));
                    } catch (Exception e) {
                        s.delete();
                        e.printStackTrace();
                        System.out.println("生成：" + cn + "." + tn + " 失败");
                        BILogManager.getInstance().error_table(new BITableKey(cn, sch, tn, showName, dbln), e.getClass().getName() + ":" + e.getMessage());
                    } finally {
                        s.release();
                    }
                }
            }
        } catch (Throwable e) {
            BILogManager.getInstance().error_table(new BITableKey(cn, sch, tn, showName, dbln), e.getClass().getName() + ":" + e.getMessage());
        }
    }

    /**
     * Reads the number on the first line of version_table.fcube under path; a missing file, an
     * empty file or an unparsable line all yield 0. Example: a first line "5" returns 5.
     */
    public static int getOldVersion(String path, String cn, String sch, String tn, String dbln) {
        try {
            File file = new File(path, "version_table.fcube");
            if (!file.exists()) {
                return 0;
            }
            List list = BIBaseUtils.readFileByLines(file);
            if (list.isEmpty()) {
                return 0;
            }
            return Integer.parseInt((String) list.get(0));
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * True only when version_cube.fcube exists, its first line parses to exactly 33 and
     * checkColumns agrees; any Throwable while reading yields false.
     */
    public boolean checkVersion(boolean needRealData, String path, String cn, String sch, String tn, String dbc) {
        try {
            File file = new File(path, "version_cube.fcube");
            if (!file.exists()) {
                return false;
            }
            List list = BIBaseUtils.readFileByLines(file);
            if (list.isEmpty() || Integer.parseInt((String) list.get(0)) != 33) {
                return false;
            }
            return checkColumns(needRealData, path, cn, sch, tn, dbc);
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Compares the columns stored in main.fcube, one JSON object per line, with the live source
     * table by position: each source column must match the stored name and the type derived from
     * its SQL type.
     */
    private boolean checkColumns(boolean needRealData, String path, String dbn, String sch, String tn, String dbc) {
        try {
            Iterator it = BIBaseUtils.readFileByLines(new File(path, "main.fcube")).iterator();
            List<BIDataColumn> columns = new ArrayList<BIDataColumn>();
            while (it.hasNext()) {
                String line = (String) it.next();
                JSONObject jo = new JSONObject(line);
                BIDataColumn column = new BIDataColumn();
                column.parseJSON(jo);
                column.setDbName(dbn);
                column.setSchema(sch);
                columns.add(column);
            }
            BIDataSource source = BIAbstractDataSource.createBIDataSource(dbn, sch, tn, null, dbc, needRealData);
            BITable table = source.getBaseBITable();

            int length = table.getBIColumnLength();
            // Stored columns may outnumber source columns: with 3 source columns and 4 stored,
            // only the first 3 are compared; fewer stored than source fails.
            if (columns.size() < length) {
                return false;
            }
            for (int i = 0; i < length; i++) {
                BIDataColumn column = columns.get(i);
                if (!ComparatorUtils.equals(column.getFieldName(), table.getBIColumn(i).getColumnName())
                        || column.getType() != BIBaseUtils.checkColumnTypeFromClass(BIBaseUtils.checkColumnClassTypeFromSQL(table.getBIColumn(i).getType()))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Removes the whole temp tree under the environment path plus the cube base path and "_temp".
     */
    @Override
    public void deleteTempFolder() {
        final String basePath = FRContext.getCurrentEnv().getPath() + BIBaseConstant.CUBEINDEX.BASEPATH + "_temp";
        CubeEngineUtils.deleteRecursively(new File(basePath));
    }

    /**
     * Iterates the live queue; entries added or removed meanwhile may or may not show up, as the
     * concurrent queue permits.
     */
    public Iterator<CubeTask> getWaitingTaskIterator() {
        return generater.iterator();
    }

    /**
     * Clears waiting tasks and sets the stop flag before interrupting, so a worker woken from wait
     * re-tests the loop condition and exits.
     */
    @Override
    protected void envChange() {
        generater.clear();
        cubeThread.stop = true;
        synchronized (cubeThread) {
            cubeThread.interrupt();
        }
    }

    /**
     * The extra pack argument is ignored; the check depends only on the files under path and the
     * live source.
     */
    @Override
    public boolean checkVersion(boolean needRealData, String path, String cn, String sch, String tn, String dbc,
                                BIBusiPack[] packs) {
        return checkVersion(needRealData, path, cn, sch, tn, dbc);
    }

    /**
     * Worker loop: sleeps while the queue is empty or the cube path is unusable, then groups
     * consecutive single-table tasks into one build or runs the head task alone, and records it as
     * generated when done.
     */
    private class CubeThread extends Thread {
        /**
         * Volatile so the write from envChange on another thread is seen by the loop test.
         */
        private volatile boolean stop = false;

        @Override
        public void run() {
            // The label lets the cube path wait restart the whole loop, rechecking the queue and
            // stop flag after any wake-up.
            loop:
            while (!stop) {
                if (generater.size() == 0) {
                    synchronized (cubeThread) {
                        try {
                            // addTask may have notified between the check above and this wait
                            if (generater.size() == 0) {
                                wait();
                            }
                        } catch (InterruptedException e) {
                            continue;
                        }
                    }
                }
                // Blocks until notified, for example by addTask, then restarts the outer loop once
                // the path becomes valid.
                while (!checkCubePath()) {
                    synchronized (cubeThread) {
                        try {
                            System.out.println("cube路径不正确");
                            wait();
                        } catch (InterruptedException e) {
                            continue loop;
                        }
                    }
                    if (checkCubePath()) {
                        continue loop;
                    }
                }
                // a task can be removed (remove_cube_task_by_id) while the worker waits
                CubeTask head = generater.peek();
                if (head == null) {
                    continue;
                }
                // 任务类型 2 为单表更新
                if (head.getTaskType() == 2) {
                    // All single-table tasks at the queue head are pulled out and built under one
                    // group task with a fresh generating object; the follow-up work runs with
                    // basicTablesBuilt set true.
                    setStatue((byte) 1);
                    long l = System.currentTimeMillis();
                    SingleTableGroupTask singleTableGroupTask = new SingleTableGroupTask();
                    singleTableGroupTask.start();
                    BILogManager.getInstance().logStart();
                    generatingTask = singleTableGroupTask;
                    object = createCubeGeneratingObjects();
                    singleTableGroupTask.addAllTable(generateTables(getSingleTableTasks()));
                    // Tasks of type 2 queued while the first batch was building are also drained
                    // into the same group before the shared follow-up step.
                    for (head = generater.peek(); head != null && head.getTaskType() == 2; head = generater.peek()) {
                        singleTableGroupTask.addAllTable(generateTables(getSingleTableTasks()));
                    }
                    doSthOthers(false, l, true);
                } else {
                    // Polled only now, after the path check, so the task stays visible to hasTask
                    // and removeTask until the build actually starts.
                    generatingTask = generater.poll();
                    if (generatingTask == null) {
                        continue;
                    }
                    generatingTask.start();
                    object = createCubeGeneratingObjects();
                    // needNewThread is true only for type 1 tasks.
                    scheduleGenerateCubes(generatingTask.getTaskType() == 1);
                }
                // Reached after both branches, since scheduleGenerateCubes and doSthOthers catch
                // their own failures.
                generatingTask.end();
                generatedTask = generatingTask;
                generatingTask = null;
            }
        }

        /**
         * Removes and returns the run of type 2 tasks at the queue head; the loop stops at the
         * first other type or when remove fails because another thread took the task first.
         */
        private List<SingleTableTask> getSingleTableTasks() {
            List<SingleTableTask> list = new ArrayList<SingleTableTask>();
            for (CubeTask head = generater.peek(); head != null && head.getTaskType() == 2 && generater.remove(head); head = generater.peek()) {
                list.add((SingleTableTask) head);
            }
            return list;
        }

        /**
         * Works like scheduleGenerateBasicTable for just the requested tables: cover is true and
         * judgeWeek false, so a weekly schedule does not block a rebuild that was explicitly
         * requested.
         */
        private Set<BITableKey> generateTables(List<SingleTableTask> list) {
            HashSet<BITableKey> set = new HashSet<BITableKey>();
            Set<String> miningSet = new TreeSet<String>();
            Map<Integer, HashSet<AbstractIndexTable>> levelMap = new HashMap<Integer, HashSet<AbstractIndexTable>>();
            HashSet<BITableKey> allTables = new HashSet<BITableKey>();
            for (SingleTableTask task : list) {
                BITableKey key = task.getTableKey();
                if (ComparatorUtils.equals(key.getDbName(), "__FR_BI_MINING__")) {
                    miningSet.add(key.getTableName());
                } else {
                    generateUseTables(key, allTables);
                }
            }
            for (BITableKey key : allTables) {
                // Each key goes through the same decision as a scheduled build, so a table with a
                // valid cube and update type 2 is still skipped.
                createMultiThreadTableLoaderList(levelMap, set, true, key, false);
            }
            try {
                System.out.println("开始从数据库取数");
                long t = System.currentTimeMillis();
                Map lastBranches = new ConcurrentHashMap();
                Map nextBranches = new ConcurrentHashMap();
                for (HashSet<AbstractIndexTable> map : levelMap.values()) {
                    for (AbstractIndexTable table : map) {
                        table.setIncreaseInfo(lastBranches, nextBranches);
                    }
                    CubeEngineUtils.invokeAllDetailTasks(map);
                    lastBranches.clear();
                    lastBranches = nextBranches;
                    nextBranches = new ConcurrentHashMap();
                }
                System.out.println("数据库取数完毕, 耗时:" + DateUtils.timeCostFrom(t));
                BILogManager.getInstance().logIndexStart();
                for (int i : new TreeSet<Integer>(levelMap.keySet())) {
                    if (levelMap.containsKey(i)) {
                        for (AbstractIndexTable table : levelMap.get(i)) {
                            table.generateIndexes();
                        }
                    }
                }
            } catch (InterruptedException e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
            // Mining tables are built one at a time after the level builds, with judgeWeek false.
            for (String tableName : miningSet) {
                generateTable(set, true, "__FR_BI_MINING__", null, tableName, "", null, false);
            }
            return set;
        }

        /**
         * For one requested key, adds the keys of the matching business table in every non-null
         * pack, plus all keys of each ETL table whose own keys include the requested key.
         */
        private void generateUseTables(BITableKey key, HashSet<BITableKey> tables) {
            BIBusiPack[] packs = getGeneratringObject().getPacks();
            for (int i = 0; i < packs.length; i++) {
                if (packs[i] == null) {
                    continue;
                }
                BIAbstractBusiTable table = packs[i].getTableByConnectionNameAndTableName(key.getDbName(), key.getSchema(), key.getTableName());
                if (table != null) {
                    tables.addAll(table.createTableKeys());
                }
                BIAbstractBusiTable[] etlTables = packs[i].getBusiTablesByConnectionName("__FR_BI_ETL__");
                if (etlTables != null) {
                    for (int j = 0; j < etlTables.length; j++) {
                        if (etlTables[j].createTableKeys().contains(key)) {
                            tables.addAll(etlTables[j].createTableKeys());
                        }
                    }
                }
            }
        }

    }

    /**
     * Loads one table's index into CubeIndexManager as a parallel task; failures are swallowed so
     * one bad table does not fail the whole invokeAll batch.
     */
    private class Tableloader implements Callable {
        private String dbName;
        private String tableName;
        private String schema;
        private String dbLink;

        private Tableloader(String conName, String schema, String tableName, String dbLink) {
            this.dbName = conName;
            this.tableName = tableName;
            this.schema = schema;
            this.dbLink = dbLink;
        }

        /**
         * Always returns null; the work is the side effect of getTableIndexByKey.
         */
        @Override
        public Object call() throws Exception {
            try {
                CubeIndexManager.getInstance().getTableIndexByKey(dbName, schema, tableName, dbLink);
            } catch (Throwable e) {
            }
            return null;
        }
    }

    /**
     * An empty configured path counts as usable; otherwise the folder is created when missing and
     * the result is whether it exists afterwards.
     */
    public boolean checkCubePath() {
        if (!StringUtils.isEmpty(BIInterfaceAdapter.getBIBusiPackManager().getCubePath())) {
            File file = new File(BIInterfaceAdapter.getBIBusiPackManager().getCubePath());
            if (!file.exists()) {
                file.mkdirs();
            }
            return file.exists();
        }
        return true;
    }

    /**
     * Analysis is stopped and indexes released before the files move; the finally block restores
     * the status and reloads columns even if the move throws, and the method returns true either
     * way.
     */
    public boolean resetCubePath(String newPath) {
        try {
            CubeIndexManager.getInstance().setStatus((byte) 1);
            CubeIndexManager.getInstance().releaseAll();
            renameToNewDirect(newPath);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            CubeIndexManager.getInstance().setStatus((byte) 2);
            // Reloads from the packs currently in use for analysis, not from a generating object.
            getInstance().loadTableColumns(BIBusiPackManager.getInstance().getAllAnalysisUseBIPack());
            reCalculateNodes();
        }
        return true;
    }

    /**
     * Delegates to isCubeGenerating from the base class.
     */
    public boolean checkCubeStatus() {
        return isCubeGenerating();
    }
}
