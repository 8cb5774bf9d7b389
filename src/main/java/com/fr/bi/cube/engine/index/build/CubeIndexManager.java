/*
 * Answers BI widget queries against the cube by building filtered, grouped node trees for each
 * summary target and then paging, merging and post-processing them. Most query methods follow the
 * same path: a privilege check, then a lookup of the widget's design session, then target merging
 * with dependencies. After that, each sub-target gets its column keys, a filter getter and a
 * NodeTreeBuilder cached in GroupManager, and the node trees are merged before calculated targets
 * are evaluated over the result. Table index reads through getTableIndex block until the shared
 * status byte reaches 2, and waitOn callers park on their own monitors until that moment or
 * releaseAll. The singleton is rebuilt after each environment change, and query code always goes
 * through getInstance(), so it reaches the current instance.
 */
package com.fr.bi.cube.engine.index.build;

import com.fr.bi.VT4FBI;
import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cluster.BIClusterManager;
import com.fr.bi.cluster.engine.index.loader.ClusterCubeReadingTableIndexLoader;
import com.fr.bi.cube.engine.cache.CrossNodeCache;
import com.fr.bi.cube.engine.cache.NodeTreeBuilder;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.base.ValueCreater;
import com.fr.bi.cube.engine.calculator.key.BITargetKey;
import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.calculator.key.cal.BICalculatorTargetKey;
import com.fr.bi.cube.engine.calculator.key.single.CountKey;
import com.fr.bi.cube.engine.exception.NoneAccessablePrivilegeException;
import com.fr.bi.cube.engine.exception.NoneRegisterationException;
import com.fr.bi.cube.engine.index.ColumnkeyGVIGetter;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.TraversalAction;
import com.fr.bi.cube.engine.index.base.DateKey;
import com.fr.bi.cube.engine.index.collection.CubeCollectionGetter;
import com.fr.bi.cube.engine.result.BIComplexExecutData;
import com.fr.bi.cube.engine.result.ComplexExpander;
import com.fr.bi.cube.engine.result.CrossExpander;
import com.fr.bi.cube.engine.result.CrossHeader;
import com.fr.bi.cube.engine.result.DiskBaseRootNode;
import com.fr.bi.cube.engine.result.NewCrossRoot;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.result.NodeExpander;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.store.ComplexMergePageProvider;
import com.fr.bi.cube.engine.store.ComplexRegionPageInfor;
import com.fr.bi.cube.engine.store.CrossCalculatorKey;
import com.fr.bi.cube.engine.store.DateColumnKey;
import com.fr.bi.cube.engine.store.GroupKey;
import com.fr.bi.cube.engine.store.GroupManager;
import com.fr.bi.cube.engine.store.PageGroupKey;
import com.fr.bi.cube.engine.store.PageProvider;
import com.fr.bi.cube.engine.store.StaticComplexProvider;
import com.fr.bi.cube.engine.store.StringColumnKey;
import com.fr.bi.cube.engine.store.UserRightColumnKey;
import com.fr.bi.data.BIAbstractFieldDefine;
import com.fr.bi.data.BITableDefine;
import com.fr.bi.data.BITableKey;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.mining.alg.preprocessing.Node2Instances;
import com.fr.bi.mining.general.MiningStream;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.filter.value.date.DateKeyTargetFilterValue;
import com.fr.bi.report.data.filter.value.date.DateRange;
import com.fr.bi.report.data.filter.value.string.StringINFilterValue;
import com.fr.bi.report.data.target.BICounterTarget;
import com.fr.bi.report.data.target.BIDimensionTarget;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.report.data.target.cal.BICalculateTarget;
import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.bi.report.widget.BISumaryWidget;
import com.fr.bi.report.widget.BITargetBind;
import com.fr.general.ComparatorUtils;
import com.fr.general.GeneralContext;
import com.fr.json.JSONObject;
import com.fr.stable.EnvChangedListener;
import com.fr.stable.StringUtils;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.SessionIDInfor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implements TableIndexProvider by delegating to a provider chosen from the cluster setting. Index
 * reads through getTableIndex are gated on the status byte, and the class adds query, paging,
 * expansion and mining post-processing on top of the provider.
 */
public class CubeIndexManager implements TableIndexProvider {
    /**
     * Created lazily inside the static synchronized getInstance and cleared by reset under the
     * same class lock. Callers that captured the old reference keep using it after a reset.
     */
    private static CubeIndexManager instance = null;
    /**
     * Fixed at construction, so a change in the cluster setting takes effect only after reset
     * drops the singleton and getInstance builds a new one.
     */
    private TableIndexProvider indexProvider;
    /**
     * Compared against CubeEngineUtils.getUsedMemoryMB inside the group creator in
     * getOrCreateGroup. A reading below this value triggers a full cache release before the new
     * builder is handed back.
     */
    private static final int MEMORY_THRESHOLD = 64;
    /**
     * Volatile so the polling loop in getTableIndex and the check in waitOn see a value written by
     * setStatus on another thread without taking any lock.
     */
    private volatile byte status = 0;
    /**
     * Holds the monitor objects of threads parked in waitOn. Every read and write happens while
     * synchronized on this list, and notifyWaiters empties it.
     */
    private List<Object> waiters = new ArrayList<Object>();

    static {
        // Registered once when the class loads, so every later environment change runs reset
        // regardless of whether an instance exists yet.
        GeneralContext.addEnvChangedListener(new EnvChangedListener() {
            @Override
            public void envChanged() {
                reset();
            }
        });
    }
    /**
     * Protected so that only getInstance, or a subclass, creates instances. The choice between
     * cluster and local index provider is made once, here.
     */
    protected CubeIndexManager() {
        if (BIClusterManager.getInstance().useCluster()) {
            this.indexProvider = ClusterCubeReadingTableIndexLoader.getInstance();
        } else {
            this.indexProvider = DefaultTableIndexManager.getInstance();
        }
    }

    public byte getStatus() {
        return status;
    }

    /**
     * Any value other than 2 is only stored. Waiters already released stay released, and later
     * waitOn calls block again until status returns to 2.
     */
    public void setStatus(byte status) {
        this.status = status;
        //状态为2时表示可以读取，唤醒所有等待者
        if(status == 2){
            notifyWaiters();
        }
    }

    /**
     * The caller is held until notifyWaiters runs, which happens on setStatus(2) or releaseAll. An
     * interrupt also releases it. If the status is already 2 it returns at once.
     */
    public void waitOn(Object o)
    {
        // The caller's monitor is taken before the waiters lock and kept until o.wait() releases
        // it. As a result, the synchronized(o) in notifyWaiters cannot run between registration
        // and the wait, so a notify issued right after registration is not lost.
        synchronized (o){
            synchronized (waiters){
                // The status check and the registration happen under the same waiters lock that
                // notifyWaiters uses for its snapshot. A waiter therefore either sees status 2
                // here or is already in the list when the snapshot is taken.
                if(status == 2){
                    return;
                }
                waiters.add(o);
            }
            try {
                o.wait();
            } catch (InterruptedException ignore) {

            }
        }

    }

    /**
     * Copies and clears the list under its lock, then notifies outside it. waitOn takes o's
     * monitor before the waiters lock, so notifying while still holding the waiters lock would
     * take the two locks in the opposite order.
     */
    private void notifyWaiters()
    {
        List<Object> toWake;
        synchronized (waiters){
            toWake = new ArrayList<Object>(waiters);
            waiters.clear();
        }
        for(Iterator it = toWake.iterator();it.hasNext(); ){
            Object o = it.next();
            // Null entries are skipped rather than synchronized on, since entering a monitor on
            // null would throw.
            if(o != null){
                synchronized (o){
                    o.notifyAll();
                }
            }
            it.remove();
        }
    }
    
    /**
     * Called when the environment changes. The singleton is dropped so the next getInstance picks
     * the provider again from the cluster setting, then the old instance's caches are released and
     * its pending waiters are woken, outside the class lock.
     */
    public static void reset() {
        CubeIndexManager old;
        // Swapping under CubeIndexManager.class uses the same lock as the static synchronized
        // getInstance, so a concurrent getInstance either returns the old instance or builds a
        // fresh one after the swap.
        synchronized (CubeIndexManager.class) {
            old = instance;
            instance = null;
        }
        if (old != null) {
            old.releaseAll();
        }
    }

    /**
     * Lazily creates the single instance. The provider choice inside the constructor therefore
     * reflects the cluster setting at the first call after startup or after a reset.
     */
    public synchronized static CubeIndexManager getInstance() {
        if (instance == null) {
            instance = new CubeIndexManager();
        }
        return instance;
    }

    /**
     * Releases both the local and the cluster provider, whichever one indexProvider actually
     * points at. Groups held by GroupManager are not touched here; getOrCreateGroup releases them
     * separately.
     */
    public void releaseAllCaches(){
        DefaultTableIndexManager.getInstance().releaseAll();
        ClusterCubeReadingTableIndexLoader.getInstance().releaseAll();
    }

    /**
     * Polls the status every 10 ms. An interrupt is caught and the loop keeps going, so only a
     * status of 2 ends the wait. getTableIndexByPath below has no such gate.
     */
    @Override
    public CubeTable getTableIndex(BITableDefine bitd) {
        //等待状态变为2后再读取
        while(status != 2){
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {

            }
        }
        return indexProvider.getTableIndex(bitd);

    }

    @Override
    public CubeTable getTableIndexByPath(BITableDefine bitd) {
        return indexProvider.getTableIndexByPath(bitd);
    }

    /**
     * Builds a BITableKey from the four parts and reads it through the gated getTableIndex, so
     * this call also blocks until status is 2.
     */
    public CubeTable getTableIndexByKey(String dbName, String schema, String tableName, String packageName) {
        BITableDefine bitd = new BITableKey(dbName, schema, tableName, packageName);
        return getTableIndex(bitd);
    }

    /**
     * The field's DB link is passed in the packageName slot of the table key. The column position
     * comes from the gated table index, looked up by field name.
     */
    public int getColumnIndex2(BIAbstractFieldDefine aField) {
        CubeTable tableIndex = getTableIndexByKey(aField.getDbName(), aField.getSchema(), aField.getTableName(), aField.getDBLink());
        return tableIndex.getColumnIndex(aField.getFieldName());
    }

    /**
     * Wraps the field definition without any table lookup, so unlike getColumnIndex2 it never
     * waits on the status gate.
     */
    public ColumnKey createColumnKey2(BIAbstractFieldDefine aField) {
        return new DefineColumnKey(aField);
    }
    /**
     * With a null key the result is whatever rootNode.getChilds returns. Otherwise it is a new
     * list holding the single matching child, or an empty list when no child matches.
     */
    private static List<Node> getChildNodes(Node rootNode, Object key) {
        List<Node> childNodes = new ArrayList<Node>();
        if (key == null) {
            childNodes = rootNode.getChilds();
        } else {
            Node child = rootNode.getChild(key);
            if (child != null) {
                childNodes.add(child);
            }
        }
        return childNodes;
    }

    /**
     * Instance entry point used by the query methods through getInstance(). It hands every
     * argument straight to buildNode.
     */
    private Node createNode(ColumnKey[] keys, BITargetKey targetKey,
                            ColumnkeyGVIGetter calValueGetter, int start, int end, boolean gotFinalNode, NodeExpander ex) {
        return buildNode(keys, targetKey, calValueGetter, start, end, gotFinalNode, ex);
    }

    /**
     * Returns an array of the same length holding clones in the same order.
     * getRelationList(basekey) is called on each clone and its return value is not kept.
     */
    public ColumnKey[] copyKeysWithRelation(ColumnKey[] keys, BITableKey basekey) {
        ColumnKey[] rtn = new ColumnKey[keys.length];
        for (int i = 0; i < keys.length; i++) {
            rtn[i] = (ColumnKey) keys[i].clone();
            rtn[i].getRelationList(basekey);
        }
        return rtn;
    }

    /**
     * The son key layout is [filter key over the target's table, cloned dimension keys...]. For
     * example, two dimensions give three son keys. The same layout is built in createGroupKey,
     * createCrossCalculatorKey and buildNode, so all of them address the same cached group. The
     * root node is read while holding the group's lock, because NodeTreeBuilder instances are
     * shared across queries.
     */
    private DiskBaseRootNode buildRootNode(ColumnKey[] keys, BITargetKey targetKey, ColumnkeyGVIGetter calValueGetter) {
        BITableKey basekey = targetKey.createKey();
        ColumnKey[] groupKeys = copyKeysWithRelation(keys, basekey);
        ColumnKey[] sonKeys = new ColumnKey[groupKeys.length + 1];
        sonKeys[0] = new UserRightColumnKey(calValueGetter, targetKey.createKey());
        System.arraycopy(groupKeys, 0, sonKeys, 1, groupKeys.length);
        NodeTreeBuilder group = getOrCreateGroup(groupKeys, basekey, calValueGetter, sonKeys);
        DiskBaseRootNode rn = null;
        synchronized (group) {
            rn = group.getRootNode(targetKey);
        }
        return rn;
    }

    /**
     * Builds the GroupKey that page providers are keyed by, without creating or touching any tree.
     * Its son key layout must stay identical to buildNode's for both to describe the same group.
     */
    private GroupKey createGroupKey(ColumnKey[] keys, BITargetKey targetKey, ColumnkeyGVIGetter calValueGetter) {
        BITableKey basekey = targetKey.createKey();
        ColumnKey[] groupKeys = copyKeysWithRelation(keys, basekey);
        ColumnKey[] sonKeys = new ColumnKey[groupKeys.length + 1];
        sonKeys[0] = new UserRightColumnKey(calValueGetter, targetKey.createKey());
        System.arraycopy(groupKeys, 0, sonKeys, 1, groupKeys.length);
        return new GroupKey(basekey, sonKeys);
    }

    /**
     * Builds an x side and a y side, each prefixed by its own UserRightColumnKey over the same
     * filter getter and table. Both sides share one base key taken from the target, so one
     * CrossNodeCache serves one target, one filter and one pair of axes.
     */
    private CrossCalculatorKey createCrossCalculatorKey(ColumnKey[] xKeys, ColumnKey[] yKeys, BITargetKey targetKey, ColumnkeyGVIGetter calValueGetter) {
        BITableKey basekey = targetKey.createKey();
        ColumnKey[] xgroupKeys = copyKeysWithRelation(xKeys, basekey);
        ColumnKey[] xsonKeys = new ColumnKey[xgroupKeys.length + 1];
        xsonKeys[0] = new UserRightColumnKey(calValueGetter, targetKey.createKey());
        System.arraycopy(xgroupKeys, 0, xsonKeys, 1, xgroupKeys.length);

        ColumnKey[] ygroupKeys = copyKeysWithRelation(yKeys, basekey);
        ColumnKey[] ysonKeys = new ColumnKey[ygroupKeys.length + 1];
        ysonKeys[0] = new UserRightColumnKey(calValueGetter, targetKey.createKey());
        System.arraycopy(ygroupKeys, 0, ysonKeys, 1, ygroupKeys.length);

        return new CrossCalculatorKey(basekey, xsonKeys, ysonKeys);
    }

    /**
     * An end of -1 selects queryNode, which returns the whole tree; any other end calls queryNodes
     * with start and end as given. Paged callers pass a row start and a row count. For example, a
     * page covering rows 40 to 59 arrives as start 40 and end 20. The group lock is held for the
     * query, so concurrent callers of the same group run one at a time.
     */
    private Node buildNode(ColumnKey[] keys, BITargetKey targetKey, ColumnkeyGVIGetter calValueGetter, int start,
                           int end, boolean gotFinalNode, NodeExpander ex) {
        BITableKey basekey = targetKey.createKey();
        ColumnKey[] groupKeys = copyKeysWithRelation(keys, basekey);
        ColumnKey[] sonKeys = new ColumnKey[groupKeys.length + 1];
        sonKeys[0] = new UserRightColumnKey(calValueGetter, targetKey.createKey());
        System.arraycopy(groupKeys, 0, sonKeys, 1, groupKeys.length);
        NodeTreeBuilder group = getOrCreateGroup(groupKeys, basekey, calValueGetter, sonKeys);
        Node node = null;
        synchronized (group) {
            if (end == -1) {
                node = group.queryNode(targetKey);
            } else {
                node = group.queryNodes(start, end, targetKey, ex);
            }
        }
        return node;
    }

    /**
     * GroupManager stores groups under the base key and the son keys, which include the filter
     * key. The builder itself is created over the bare group keys plus the filter getter. The
     * memory check runs inside the creator. For example, a reading of 40 against the threshold of
     * 64 releases both providers' caches and GroupManager's groups before the new builder is
     * returned.
     */
    private NodeTreeBuilder getOrCreateGroup(final ColumnKey[] keys, final BITableKey basekey,
                                             final ColumnkeyGVIGetter calValueGetter, ColumnKey[] sonKeys) {
        GroupManager gm = GroupManager.getGroupManager();
        return gm.getGroup(basekey, sonKeys, new ValueCreater<NodeTreeBuilder>() {
            @Override
            public NodeTreeBuilder createNewObject() {
                NodeTreeBuilder ntb = new NodeTreeBuilder(basekey, keys, calValueGetter);
                long memory = CubeEngineUtils.getUsedMemoryMB();
                if(memory < MEMORY_THRESHOLD){
                    CubeIndexManager.getInstance().releaseAllCaches();
                    GroupManager.getGroupManager().release();
                }
                return ntb;
            }

        });
    }

    /**
     * The column key is passed as the table definition, so this reads through the gated
     * getTableIndex. The relation list joins the column's table to basekey.
     */
    public CubeCollectionGetter getGroupCollection(ColumnKey ck, BITableKey basekey) {
        return getTableIndex(ck).loadGroup(ck, ck.getRelationList(basekey));
    }

    /**
     * An empty relation array loads the group from the column's own table with no join path.
     */
    public CubeCollectionGetter getGroupCollection(ColumnKey ck) {
        return getTableIndex(ck).loadGroup(ck, new BITableRelation[0]);
    }


    /**
     * The null-date index is taken for the column's position in its own table, along the relation
     * path to basekey.
     */
    public GroupValueIndex getNullDateIndex(ColumnKey dk, BITableKey basekey) {
        CubeTable table = getTableIndex(dk);
        return table.getDateNullIndex(dk.getRelationList(basekey), dk.getColumnIndex(table));
    }

    /**
     * A null range returns the table's all-show index, meaning no date filtering at all; otherwise
     * the range filter is applied along the relation path to basekey.
     */
    public GroupValueIndex getDateRangeIndex(ColumnKey dk, BITableKey basekey, DateRange dt) {
        CubeTable table = getTableIndex(dk);
        if (dt == null) {
            return table.getAllShowIndex();
        }
        return table.getDateRangeFilterIndex(dk, dk.getRelationList(basekey), dt);
    }

    /**
     * Returns at once when VT4FBI reports support for both calculate targets and database union.
     * Otherwise each missing feature is checked on its own, and each failed check throws
     * NoneRegisterationException with a message set.
     */
    private void checkPrivilege(BISumaryTarget[] pTargets, BIDimension[] dims) {
        if (VT4FBI.supportCalcuateTarget() && VT4FBI.supportDatabaseUnion()) {
            return;
        }
        if (!VT4FBI.supportCalcuateTarget() && pTargets != null) {
            for (int i = 0; i < pTargets.length; i++) {
                if (pTargets[i] instanceof BICalculateTarget) {
                    NoneRegisterationException exception = new NoneRegisterationException();
                    exception.setRegisterationMsg("您当前许可文件不支持使用计算指标");
                    throw exception; 
                }
            }
        }
        // Single-table rule: the first table key seen becomes the reference, and every later
        // target or dimension table key is compared with it by hashCode. For example, a target on
        // table A and a dimension on table B give different hashes and the method throws.
        // Dimensions are checked only when all targets agreed.
        if (!VT4FBI.supportDatabaseUnion()) {
            boolean s = false;
            BITableKey key0 = null;
            for (int i = 0; i < pTargets.length; i++) {
                BITableKey key1 = pTargets[i].createSumaryKey().createKey();
                if (key0 == null) {
                    key0 = key1;
                } else if (key0.hashCode() != key1.hashCode()) {
                    s = true;
                    break;
                }
            }
            if (!s) {
                for (int i = 0; i < dims.length; i++) {
                    BITableKey key1 = dims[i].getColumn().createKey();
                    if (key0 == null) {
                        key0 = key1;
                    } else if (key0.hashCode() != key1.hashCode()) {
                        s = true;
                        break;
                    }
                }
            }
            if (s) {
                NoneRegisterationException exception = new NoneRegisterationException();
                exception.setRegisterationMsg("您当前许可文件只支持分析一张表中的数据");
                throw exception;
            }
        }
    }

    /**
     * With dimensions but no usable first target, the result is a dimension-only tree from
     * queryPageNodeForWidget with every node expanded. Otherwise each merged target is split into
     * its calculate sub-targets, and every sub-target yields a full node tree. The end of -1 means
     * pageNum is only passed through as the start and no paging happens. The trees are then merged
     * and the calculated targets evaluated.
     */
    public Node queryDesignNode(final BISumaryTarget[] targets, final BIDimension[] dims, final BIDimension[] targetDims, final BISumaryTarget[] pTargets, int pageNum, boolean preCalcAll, final BITargetBind base_widget, final BITargetBind drill_widget, final String widgetName) {
        if (dims != null && dims.length > 0 && (targets == null || targets.length == 0 || targets[0] == null)) {
            return queryPageNodeForWidget(null, dims, NodeExpander.ALL_EXPANDER, pageNum, base_widget, drill_widget, widgetName);
        }
        checkPrivilege(pTargets, targetDims);
        SessionIDInfor sesIdInfor = SessionDealWith.getSessionIDInfor(widgetName);
        if (!(sesIdInfor instanceof BIDesignSessionIDInfo)) {
            throw new NoneAccessablePrivilegeException();
        }
        BIDesignSessionIDInfo info = (BIDesignSessionIDInfo) sesIdInfor;
        BISumaryTarget[] mergedTargets = mergeTargets(dims, targets, pTargets);
        int targetLength = mergedTargets.length;
        int dimLength = dims.length;
        List<Node> calNodes = new ArrayList<Node>();
        List<TargetGettingKey> targetGettingKeys = new ArrayList<TargetGettingKey>();
        LinkedList<TargetGettingKey> calGettingKeys = new LinkedList<TargetGettingKey>();
        LinkedList<TargetGettingKey> nocalGettingKeys = new LinkedList<TargetGettingKey>();
        for (int i = 0; i < targetLength; i++) {
            ColumnKey[] dim_col_keys = new ColumnKey[dimLength];
            BISumaryTarget bist = mergedTargets[i];
            if (bist != null) {
                BITargetKey targetKey = bist.createSumaryKey();
                // Calculated targets are queued for evaluation after the merge. Their
                // createCalcualteTargets sub-keys are what actually produce node trees below.
                if (targetKey instanceof BICalculatorTargetKey) {
                    calGettingKeys.add(new TargetGettingKey(targetKey, bist.getName()));
                } else {
                    nocalGettingKeys.add(new TargetGettingKey(targetKey, bist.getName()));
                }
                BITargetKey[] keys = targetKey.createCalcualteTargets();
                if (keys != null) {
                    for (BITargetKey key : keys) {
                        // The cast requires every merged target to be a BIDimensionTarget.
                        // Privilege is checked once per sub-key, for the target itself and then
                        // for each row and target dimension, and the first denial throws.
                        BIDimensionTarget bit = (BIDimensionTarget) bist;
                        if (!bit.selfAccessablePrivilege(info)) {
                            throw new NoneAccessablePrivilegeException();
                        }
                        for (int j = 0; j < dimLength; j++) {
                            BIDimension dim = dims[j];
                            if (dim != null) {
                                if (!bit.hasAccessablePrivilege(dim, info)) {
                                    throw new NoneAccessablePrivilegeException();
                                }
                                ColumnKey ck = bit.createColumnKey(dim);
                                dim_col_keys[j] = ck;
                            }
                        }
                        // The target dimensions are walked only to enforce privilege and build
                        // their keys. The node below is grouped by the row dimensions alone.
                        ColumnKey[] keys1 = new ColumnKey[targetDims.length];
                        for (int j = 0; j < targetDims.length; j++) {
                            BIDimension dim = targetDims[j];
                            if (dim != null) {
                                if (!bit.hasAccessablePrivilege(dim, info)) {
                                    throw new NoneAccessablePrivilegeException();
                                }
                                ColumnKey ck = bit.createColumnKey(dim);
                                keys1[j] = ck;
                            }
                        }
                        // The session filter for the sub-key's table is built first; the linkage
                        // and drill filters are then ANDed onto it, so each narrows the rows
                        // further.
                        ColumnkeyGVIGetter calValueGetter = info.createFilterGvi(dim_col_keys, key.createKey(), bit, null);
                        //合并联动组件和钻取组件的过滤条件
                        if (base_widget != null) {
                            calValueGetter = calValueGetter.AND(base_widget.createFilterIndex(key.createKey(), widgetName, base_widget.getBase_widget()));
                        }
                        if (drill_widget != null) {
                            calValueGetter = calValueGetter.AND(drill_widget.createDrillFilterIndex(key.createKey(), bit, widgetName));
                        }
                        int start = pageNum;
                        int end = -1;
                        boolean gotFinalNode = true;
                        NodeExpander ex = null;
                        ColumnKey[] keys0 = dim_col_keys;
                        targetGettingKeys.add(new TargetGettingKey(key, bist.getName()));
                        calNodes.add(getInstance().createNode(keys0, key, calValueGetter, start, end, gotFinalNode, ex));
                    }
                }
            }
        }
        return mergeAndCalculate(calNodes, targetGettingKeys, calGettingKeys, info);
    }

    /**
     * Merges the per-sub-target trees, then evaluates calculated targets in passes. Each pass
     * computes those whose inputs are all in gotKeys. A pass that makes no progress forces every
     * remaining one, which guarantees the loop ends. For example, with [A, B] where A needs B and
     * B needs raw data, pass one computes B and pass two computes A. If A and B need each other,
     * pass one computes nothing and both are forced.
     */
    private Node mergeAndCalculate(List<Node> calNodes, List<TargetGettingKey> targetGettingKeys, LinkedList<TargetGettingKey> calGettingKeys, BIDesignSessionIDInfo info) {
        Node rtn = CubeEngineUtils.mergeNodes(calNodes.toArray(new Node[calNodes.size()]), targetGettingKeys.toArray(new TargetGettingKey[targetGettingKeys.size()]));
        // Seeded with the full queue size, so even the first pass counts as no progress when
        // nothing in it is ready.
        int lastLeft = calGettingKeys.size();
        Set<TargetGettingKey> gotKeys = new HashSet<TargetGettingKey>(targetGettingKeys);
        while (!calGettingKeys.isEmpty() && rtn != null) {
            for (Iterator<TargetGettingKey> it = calGettingKeys.iterator(); it.hasNext(); ) {
                TargetGettingKey tgk = it.next();
                BICalculatorTargetKey key = (BICalculatorTargetKey) tgk.getTargetKey();
                if (key.isAllFieldsReady(gotKeys)) {
                    ((BICalculatorTargetKey) tgk.getTargetKey()).calCalculateTarget(rtn);
                    gotKeys.add(tgk);
                    it.remove();
                    continue;
                }
            }
            int currentLeft = calGettingKeys.size();
            if (lastLeft == currentLeft) {
                for (Iterator<TargetGettingKey> it = calGettingKeys.iterator(); it.hasNext(); ) {
                    TargetGettingKey tgk = it.next();
                    ((BICalculatorTargetKey) tgk.getTargetKey()).calCalculateTarget(rtn);
                    gotKeys.add(tgk);
                    it.remove();
                }
            }
            lastLeft = currentLeft;
        }
        if (rtn == null) {
            return new Node(null, null);
        }
        //模型预览时，将预测值添加到node节点上
        if (info.isMiningPreviewed()) {
            MiningStream minStream = info.getMiningStream();
            int pid = minStream.getPID();
            double[] realInsVal = minStream.outputInstances()[pid];
            double[] preInsVal = minStream.outputPrediction();
            int[] attrClass = minStream.getAttrClass();
            // Only applies when attrClass at the prediction index is 0. The walk starts at the
            // leftmost leaf. The shift is the number of attributes minus the leaf's summary count.
            // For example, 5 attributes and 3 summaries give a shift of 2, so attribute 4 is read
            // from summary slot 2.
            if (attrClass[pid] == 0) {
                Node firstNode = rtn;
                while (!firstNode.isEmptyChilds()) {
                    firstNode = firstNode.getFirstChild();
                }
                int rdSize = firstNode.getSumarySize();
                int shift = attrClass.length - rdSize;
                int p = 0;
                Number rdValue = firstNode.getSumaryValue(pid - shift);
                // A missing summary value falls back to the instance value at the current
                // position, so the scan below matches it at once.
                double realInsRdVal = rdValue != null ? rdValue.doubleValue() : realInsVal[p];
                // Instances are matched by exact double equality, scanning forward from the
                // current position. Because p only grows across siblings, instances must appear in
                // the same order as the leaf chain.
                while (realInsRdVal != realInsVal[p]) {
                    p++;
                }
                firstNode.addSummaryValue("预测值", preInsVal[p]);
                p++;

                // Walks the leaf level through sibling links only, so leaves under a different
                // parent are reached only if the sibling chain links them.
                while (firstNode.getSibling() != null) {
                    firstNode = firstNode.getSibling();
                    Number rdValueT = firstNode.getSumaryValue(pid - shift);
                    double realInsRdValT = rdValueT != null ? rdValueT.doubleValue() : realInsVal[p];
                    while (realInsRdValT != realInsVal[p]) {
                        p++;
                    }
                    firstNode.addSummaryValue("预测值", preInsVal[p]);
                    p++;
                }
            }
        }
        return rtn;
    }

    /**
     * Row dimensions and column dimensions are joined for the privilege check. For example, 2 row
     * and 3 column dimensions give a 5-element array. With no targets, the cross root comes from
     * dimension-only trees. Otherwise one root is built per calculate sub-target and the roots are
     * merged, and calculated targets are then resolved with the same pass loop as
     * mergeAndCalculate. An empty root with three null headers on each side is returned when
     * nothing was built.
     */
    public NewCrossRoot queryCrossRoot(final BISumaryTarget[] targets, final BIDimension[] dims, final BIDimension[] targetDims, final BISumaryTarget[] pTargets, int pageNum,
                                       final BITargetBind base_widget, final BITargetBind drill_widget, final String widgetName, final CrossExpander expander, final PageProvider pageProvider) {
        BIDimension[] totalDimension = new BIDimension[dims.length + targetDims.length];
        for (int k = 0; k < dims.length; k++) {
            totalDimension[k] = dims[k];
        }
        for (int k = 0; k < targetDims.length; k++) {
            totalDimension[k + dims.length] = targetDims[k];
        }
        checkPrivilege(pTargets, totalDimension);
        SessionIDInfor sesIdInfor = SessionDealWith.getSessionIDInfor(widgetName);
        if (!(sesIdInfor instanceof BIDesignSessionIDInfo)) {
            throw new NoneAccessablePrivilegeException();
        }
        // Only the row dimensions are consulted for targets that dimensions name, through
        // getUsedTargets; the column dimensions do not add targets here.
        BISumaryTarget[] mergedTargets = mergeTargets(dims, targets, pTargets);
        int targetLength = mergedTargets.length;
        List<NewCrossRoot> calRoots = new ArrayList<NewCrossRoot>();
        List<TargetGettingKey> targetGettingKeys = new ArrayList<TargetGettingKey>();
        LinkedList<TargetGettingKey> calGettingKeys = new LinkedList<TargetGettingKey>();
        LinkedList<TargetGettingKey> nocalGettingKeys = new LinkedList<TargetGettingKey>();
        NewCrossRoot baseRoot = null;
        if (targetLength == 0) {

            baseRoot = buildCrossRootWithoutTargets(pageNum, dims, targetDims, base_widget, drill_widget, widgetName);

        } else {

            for (int i = 0; i < targetLength; i++) {

                BISumaryTarget bist = mergedTargets[i];
                if (bist != null) {
                    BITargetKey targetKey = bist.createSumaryKey();
                    if (targetKey instanceof BICalculatorTargetKey) {
                        calGettingKeys.add(new TargetGettingKey(targetKey, bist.getName()));
                    } else {
                        nocalGettingKeys.add(new TargetGettingKey(targetKey, bist.getName()));
                    }
                    BITargetKey[] keys = targetKey.createCalcualteTargets();
                    if (keys != null && keys.length != 0) {
                        collectCrossRoots(keys, bist, widgetName, dims, targetDims, base_widget, drill_widget, targetGettingKeys, expander, pageProvider, pageNum, calRoots);
                    }
                }
            }
            baseRoot = CubeEngineUtils.mergeCrossRoots(calRoots.toArray(new NewCrossRoot[calRoots.size()]), targetGettingKeys.toArray(new TargetGettingKey[targetGettingKeys.size()]));
        }
        int lastLeft = calGettingKeys.size();
        Set<TargetGettingKey> gotKeys = new HashSet<TargetGettingKey>(targetGettingKeys);
        while (!calGettingKeys.isEmpty() && baseRoot != null) {
            for (Iterator<TargetGettingKey> it = calGettingKeys.iterator(); it.hasNext(); ) {
                TargetGettingKey tgk = it.next();
                BICalculatorTargetKey key = (BICalculatorTargetKey) tgk.getTargetKey();
                if (key.isAllFieldsReady(gotKeys)) {
                    calculateCrossRoot((BICalculatorTargetKey) tgk.getTargetKey(), baseRoot, tgk);
                    gotKeys.add(tgk);
                    it.remove();
                    continue;
                }
            }
            int currentLeft = calGettingKeys.size();
            if (lastLeft == currentLeft) {
                for (Iterator<TargetGettingKey> it = calGettingKeys.iterator(); it.hasNext(); ) {
                    TargetGettingKey tgk = it.next();
                    calculateCrossRoot((BICalculatorTargetKey) tgk.getTargetKey(), baseRoot, tgk);
                    gotKeys.add(tgk);
                    it.remove();
                }
            }
            lastLeft = currentLeft;
        }
        if (baseRoot == null) {
            baseRoot = new NewCrossRoot(new CrossHeader(null, null, null), new CrossHeader(null, null, null));
        }
        return baseRoot;
    }

    /**
     * Rows follow the requested page, with any page below 1 mapped to -1 and a fully expanded
     * tree. Columns always use -1. A fresh CrossNodeCache is used and not stored, and calculate
     * receives a null target key.
     */
    private NewCrossRoot buildCrossRootWithoutTargets(int pageNum, final BIDimension[] dims, final BIDimension[] targetDims,
                                                      final BITargetBind base_widget, final BITargetBind drill_widget, final String widgetName) {
        CrossNodeCache calculator = new CrossNodeCache();
        Node xNode = null;
        NewCrossRoot baseRoot = null;
        if (pageNum < 1) {
            xNode = getInstance().queryPageNodeForWidget(null, dims, NodeExpander.ALL_EXPANDER, -1, base_widget, drill_widget, widgetName);
        } else {
            xNode = getInstance().queryPageNodeForWidget(null, dims, NodeExpander.ALL_EXPANDER, pageNum, base_widget, drill_widget, widgetName);
        }
        Node yNode = getInstance().queryPageNodeForWidget(null, targetDims, NodeExpander.ALL_EXPANDER, -1, base_widget, drill_widget, widgetName);
        baseRoot = new NewCrossRoot(xNode.createCrossHeader(), yNode.createCrossHeader());
        calculator.calculate(pageNum, baseRoot, null, CrossExpander.ALL_EXPANDER);
        return baseRoot;
    }

    /**
     * dim_col_keys places the row keys first and the column keys after them, so the filter for
     * each sub-key covers both axes. The CrossNodeCache is shared through GroupManager under the
     * cross calculator key. A root already cached for this page is reused; otherwise the row node
     * is built for this page's rows and the column node in full, and new headers are made from
     * them.
     */
    private void collectCrossRoots(BITargetKey[] keys, BISumaryTarget bist, String widgetName, final BIDimension[] dims, final BIDimension[] targetDims,
                                   final BITargetBind base_widget, final BITargetBind drill_widget, List<TargetGettingKey> targetGettingKeys, final CrossExpander expander, PageProvider pageProvider, int pageNum, List<NewCrossRoot> calRoots) {
        ColumnkeyGVIGetter calValueGetter;
        int dimLength = dims.length;
        int targetDimLength = targetDims.length;
        ColumnKey[] xColumnKeys = new ColumnKey[dimLength];
        ColumnKey[] yColumnKeys = new ColumnKey[targetDimLength];
        final BIDesignSessionIDInfo info = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(widgetName);
        BIDimensionTarget bit = (BIDimensionTarget) bist;
        if (!bit.selfAccessablePrivilege(info)) {
            throw new NoneAccessablePrivilegeException();
        }
        ColumnKey[] dim_col_keys = new ColumnKey[dimLength + targetDimLength];
        for (int j = 0; j < dimLength; j++) {
            BIDimension dim = dims[j];
            if (dim != null) {
                if (!bit.hasAccessablePrivilege(dim, info)) {
                    throw new NoneAccessablePrivilegeException();
                }
                ColumnKey ck = bit.createColumnKey(dim);
                xColumnKeys[j] = ck;
                dim_col_keys[j] = xColumnKeys[j];
            }
        }
        for (int j = 0; j < targetDimLength; j++) {
            BIDimension dim = targetDims[j];
            if (dim != null) {
                if (!bit.hasAccessablePrivilege(dim, info)) {
                    throw new NoneAccessablePrivilegeException();
                }
                ColumnKey ck = bit.createColumnKey(dim);
                yColumnKeys[j] = ck;
                dim_col_keys[j + dimLength] = yColumnKeys[j];
            }
        }
        for (BITargetKey key : keys) {
            calValueGetter = info.createFilterGvi(dim_col_keys, key.createKey(), bit, null);
            //合并联动组件和钻取组件的过滤条件
            if (base_widget != null) {
                calValueGetter = calValueGetter.AND(base_widget.createFilterIndex(key.createKey(), widgetName, base_widget.getBase_widget()));
            }
            if (drill_widget != null) {
                calValueGetter = calValueGetter.AND(drill_widget.createDrillFilterIndex(key.createKey(), bit, widgetName));
            }
            boolean gotFinalNode = true;
            targetGettingKeys.add(new TargetGettingKey(key, bist.getName()));
            CubeEngineUtils.PageCursor pageCursor = pageProvider.get(getInstance().createGroupKey(xColumnKeys, key, calValueGetter));
            CrossCalculatorKey calculatorKey = createCrossCalculatorKey(xColumnKeys, yColumnKeys, key, calValueGetter);
            CrossNodeCache calculator = GroupManager.getGroupManager().getCrossCalclator(calculatorKey, new ValueCreater<CrossNodeCache>() {

                @Override
                public CrossNodeCache createNewObject() {
                    CrossNodeCache calculator = new CrossNodeCache();
                    return calculator;
                }

            });
            Node xNode = null;
            Node yNode = null;
            NewCrossRoot baseRoot = null;
            if (calculator.getRoot(pageNum) != null) {
                baseRoot = calculator.getRoot(pageNum);
            } else {
                if (pageNum < 1) {
                    xNode = getInstance().createNode(xColumnKeys, key, calValueGetter, pageNum, -1, gotFinalNode, expander.getYExpander());
                } else {
                    // Converts the page into a row window from the cursor. For example, if
                    // getRowAt(1) is 20 and getRowAt(2) is 45, page 2 starts at row 20 and spans
                    // 25 rows.
                    int rowStart = pageCursor.getRowAt(pageNum - 1);
                    int rows = pageCursor.getRowAt(pageNum) - pageCursor.getRowAt(pageNum - 1);
                    xNode = getInstance().createNode(xColumnKeys, key, calValueGetter, rowStart, rows, gotFinalNode, expander.getYExpander());
                }
                // The row axis is built with the expander's Y expander and the column axis with
                // its X expander.
                yNode = getInstance().createNode(yColumnKeys, key, calValueGetter, pageNum, -1, gotFinalNode, expander.getXExpander());
                // Each axis node takes its filter getter from its parent before a header is
                // created from it.
                xNode.setGetter(xNode.getParent().getCKGVIgetter());
                yNode.setGetter(yNode.getParent().getCKGVIgetter());
                baseRoot = new NewCrossRoot(xNode.createCrossHeader(), yNode.createCrossHeader());
            }
            calculator.calculate(pageNum, baseRoot, key, expander);
            calRoots.add(baseRoot);

        }

    }

    /**
     * Depth first: each header's value is computed before its children, visiting the whole subtree
     * below the given header.
     */
    private void calculateCrossHeader(BICalculatorTargetKey key, CrossHeader now, TargetGettingKey tgk) {
        key.calCalculateTarget(now.getValue(), tgk);
        for (int i = 0; i < now.getChildLength(); i++) {
            calculateCrossHeader(key, (CrossHeader) now.getChild(i), tgk);
        }
    }

    /**
     * Only the top header tree of the root is visited.
     */
    private void calculateCrossRoot(BICalculatorTargetKey key, NewCrossRoot baseRoot, TargetGettingKey tgk) {
        calculateCrossHeader(key, baseRoot.getTop(), tgk);
     }

    /**
     * Always registers the widget's page count, through the flag passed as true.
     */
    public Node queryNode(String uuid, BISumaryTarget[] targets, BIDimension[] dims, BIDimension[] targetDims, BISumaryTarget[] pTargets, int pageNum,
                          BITargetBind base_widget, BITargetBind drill_widget, String widgetName, NodeExpander expander) {
        return queryNodeAndSetPages(uuid, targets, dims, targetDims, pTargets, pageNum, base_widget, drill_widget, widgetName, expander, true);
    }

    /**
     * The page provider is found or built from the group keys of the targets, and it is registered
     * under the uuid when the flag asks for it. Prediction values are filled in before calculated
     * targets are evaluated, so calculations see them. Mining errors are added last, onto the
     * final tree.
     */
    public Node queryNodeAndSetPages(String uuid, final BISumaryTarget[] targets,
                                     final BIDimension[] dims, final BIDimension[] targetDims,
                                     final BISumaryTarget[] pTargets, int pageNum, final BITargetBind base_widget,
                                     final BITargetBind drill_widget, final String widgetName,
                                     NodeExpander expander, boolean isNeedSetPages) {
        checkPrivilege(pTargets, targetDims);
        SessionIDInfor sesIdInfor = SessionDealWith.getSessionIDInfor(widgetName);
        if (!(sesIdInfor instanceof BIDesignSessionIDInfo)) {
            throw new NoneAccessablePrivilegeException();
        }
        final BIDesignSessionIDInfo info = (BIDesignSessionIDInfo) sesIdInfor;
        PageProvider pageProvider = getPageProvider(targets, dims, pTargets, base_widget, drill_widget, widgetName);
        if (isNeedSetPages) {
            info.setWidgetTotalPages(uuid, pageProvider);
        }
        final BISumaryTarget[] mergedTargets = mergeTargets(dims, targets, pTargets);
        List<TargetGettingKey> targetGettingKeys = new ArrayList<TargetGettingKey>();
        LinkedList<TargetGettingKey> calGettingKeys = new LinkedList<TargetGettingKey>();
        Node baseNode = queryPageNode(mergedTargets, dims, pageProvider, targetDims, pageNum, base_widget, drill_widget, expander, widgetName, calGettingKeys, targetGettingKeys);
        int lastLeft = calGettingKeys.size();
        Set<TargetGettingKey> gotKeys = new HashSet<TargetGettingKey>(targetGettingKeys);
        //模型设计 计算预测值
        if (info.isTargetPredicted()) {
            baseNode = fillPredictionValues(baseNode, info, dims, mergedTargets);
        }
        while (!calGettingKeys.isEmpty() && baseNode != null) {
            for (Iterator<TargetGettingKey> it = calGettingKeys.iterator(); it.hasNext(); ) {
                TargetGettingKey tgk = it.next();
                BICalculatorTargetKey key = (BICalculatorTargetKey) tgk.getTargetKey();
                if (key.isAllFieldsReady(gotKeys)) {
                    ((BICalculatorTargetKey) tgk.getTargetKey()).calCalculateTarget(baseNode);
                    gotKeys.add(tgk);
                    it.remove();
                    continue;
                }
            }
            int currentLeft = calGettingKeys.size();
            if (lastLeft == currentLeft) {
                for (Iterator<TargetGettingKey> it = calGettingKeys.iterator(); it.hasNext(); ) {
                    TargetGettingKey tgk = it.next();
                    ((BICalculatorTargetKey) tgk.getTargetKey()).calCalculateTarget(baseNode);
                    gotKeys.add(tgk);
                    it.remove();
                }
            }
            lastLeft = currentLeft;
        }
        if (baseNode == null) {
            baseNode = new Node(null, null);
        }
        //模型设计，需要将误差拼加到node节点上
        if (info.isMiningPreviewed() && info.isPredictionTarget()) {
            baseNode = fillMiningErrors(baseNode, info);
        }
        return baseNode;
    }

    /**
     * The group keys are computed cheaply, without building any tree, and wrapped in a
     * PageGroupKey. Calls with the same targets, dimensions and filters therefore share one cached
     * provider. Trees are built only by the creator, through createPageProvider.
     */
    public PageProvider getPageProvider(final BISumaryTarget[] targets,
                                        final BIDimension[] dims, final BISumaryTarget[] pTargets,
                                        final BITargetBind base_widget, final BITargetBind drill_widget,
                                        final String widgetName) {
        HashSet<GroupKey> groupSet = getInstance().collectGroupKeys(targets, dims, pTargets, base_widget, drill_widget, widgetName);
        PageGroupKey pageGroupKey = new PageGroupKey(groupSet);
        GroupManager gm = GroupManager.getGroupManager();
        return gm.getGroupPages(pageGroupKey, new ValueCreater<PageProvider>() {
            @Override
            public PageProvider createNewObject() {
                return getInstance().createPageProvider(targets, dims, pTargets, base_widget, drill_widget, widgetName);
            }
        });
    }

    /**
     * Each region of the complex widget has its own provider, and the page maps to the regions it
     * overlaps. Pre-calculated regions come from StaticComplexProvider; the others run
     * queryPageNode and their calculated targets region by region. An interrupt while fetching
     * regions is printed, and the result is then an empty map.
     */
    public Map<Integer, Node> queryComplexPages(BISumaryWidget widget, final BISumaryTarget[] targets, BIComplexExecutData complexTmp,
                                                final BIDimension[] dims, final BISumaryTarget[] pTargets, final TargetGettingKey[] sortKeys, int pageNum, final BITargetBind base_widget,
                                                final BITargetBind drill_widget, final String widgetName,
                                                final ComplexExpander expander, boolean isxField) {
        checkPrivilege(pTargets, dims);
        SessionIDInfor sesIDInfor = SessionDealWith.getSessionIDInfor(widgetName);
        boolean[] needAllIdxRegions = widget.needComplexPreCalculateAll(complexTmp);
        if (!(sesIDInfor instanceof BIDesignSessionIDInfo)) {
            throw new NoneAccessablePrivilegeException();
        }
        BIDesignSessionIDInfo info = (BIDesignSessionIDInfo) sesIDInfor;
        ComplexMergePageProvider comMergePageProvider = createComplexPageProvider(widget, complexTmp, needAllIdxRegions, targets,
                pTargets, base_widget, drill_widget, widgetName, isxField, expander, sortKeys, dims, info);
        List<ComplexRegionPageInfor> calGettingKeys = new ArrayList<ComplexRegionPageInfor>();
        //直接在pageProvider中获取
        try {
            calGettingKeys = comMergePageProvider.getUsedRegionFromPage(pageNum);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Map<Integer, Node> resultMap = new HashMap<Integer, Node>();
        int regionSize = calGettingKeys.size();
        for (int k = 0; k < regionSize; k++) {
            ComplexRegionPageInfor tmp = calGettingKeys.get(k);
            int index = tmp.getRegionIndex();
            // Page number within the region. For example, page 7 of a region that starts at page 5
            // is region page 3.
            int nowX = pageNum - tmp.getStartPage() + 1;
            int shiftCount = tmp.getShiftCount();
            PageProvider pageProvider = comMergePageProvider.getPageProvide(index);
            BIDimension[] pdims = complexTmp.getDimensionArray(index);
            Node baseNode = new Node(null, null);
            // A page of -1 takes everything. The first overlapping region is read with its shift
            // offset. Later regions keep only createBeforeCountNode(20 - shiftCount); for example,
            // a shift of 8 keeps 12.
            if (needAllIdxRegions[index]) {
                if (pageNum == -1) {
                    baseNode = ((StaticComplexProvider) pageProvider).getPageNode(pageNum);
                } else if (k == 0) {
                    baseNode = ((StaticComplexProvider) pageProvider).getPageNode(nowX, shiftCount);
                } else {
                    baseNode = ((StaticComplexProvider) pageProvider).getPageNode(nowX).createBeforeCountNode(20 - shiftCount);
                }
            } else {
                List<TargetGettingKey> calGettingKeys0 = new ArrayList<TargetGettingKey>();
                LinkedList<TargetGettingKey> calCullateKeys = new LinkedList<TargetGettingKey>();
                // A widget that needs a summary expands everything. Otherwise the isxField flag
                // picks the region's Y expander, or else its X expander.
                NodeExpander tmpExpander = widget.needSumary() ? NodeExpander.ALL_EXPANDER : (isxField ? expander.getYExpander(index) : expander.getXExpander(index));
                if (pageNum == -1) {
                    // The region's dimensions act as row dimensions and the widget's dimensions as
                    // target dimensions for this query.
                    baseNode = queryPageNode(targets, pdims, pageProvider, dims, nowX, base_widget, drill_widget, tmpExpander, widgetName, calCullateKeys, calGettingKeys0);
                } else if (k == 0) {
                    baseNode = queryPageNodeWithOffset(targets, pdims, pageProvider, dims, nowX, shiftCount, base_widget, drill_widget, tmpExpander, widgetName, calCullateKeys, calGettingKeys0);
                } else {
                    baseNode = queryPageNode(targets, pdims, pageProvider, dims, nowX, base_widget, drill_widget, tmpExpander, widgetName, calCullateKeys, calGettingKeys0);
                    baseNode = baseNode.createBeforeCountNode(20 - shiftCount);
                }
                calculateTargets(calCullateKeys, baseNode, calGettingKeys0);
            }
            if (baseNode == null) {
                baseNode = new Node(null, null);
            }
            resultMap.put(index, baseNode);
        }
        return resultMap;
    }

    /**
     * Builds one provider per region, in region order, so index i here is the index getPageProvide
     * and needAllIdxRegions use. The merged provider is registered on the session under the
     * widget's name before it is returned.
     */
    private ComplexMergePageProvider createComplexPageProvider(BISumaryWidget widget,
                                                               BIComplexExecutData complexTmp, boolean[] needAllIdxRegions,
                                                               final BISumaryTarget[] targets, final BISumaryTarget[] pTargets,
                                                               final BITargetBind base_widget, final BITargetBind drill_widget, final String widgetName, Boolean isxField,
                                                               final ComplexExpander expander, final TargetGettingKey[] sortKeys, final BIDimension[] dims, BIDesignSessionIDInfo info) {
        boolean needSumary = widget.needSumary();
        String uuid = widget.getWidgetName();
        int length = complexTmp.getDimensionArrayLength();
        ArrayList<PageProvider> ps = new ArrayList<PageProvider>();
        for (int i = 0; i < length; i++) {
            BIDimension[] pdims = complexTmp.getDimensionArray(i);
            if (needAllIdxRegions[i]) {
                NodeExpander tmpExpander2 = needSumary ? NodeExpander.ALL_EXPANDER : (isxField ? expander.getYExpander(i) : expander.getXExpander(i));
                StaticComplexProvider sps = new StaticComplexProvider(widget, tmpExpander2, targets,
                        pTargets, sortKeys, pdims, dims, base_widget, drill_widget, widgetName);
                ps.add(sps);
            } else {
                ps.add(getPageProvider(targets, pdims, pTargets, base_widget, drill_widget, widgetName));
            }
        }
        ComplexMergePageProvider comMergePageProvider = new ComplexMergePageProvider(ps);
        info.setWidgetTotalPages(uuid, comMergePageProvider);
        return comMergePageProvider;
    }

    /**
     * Same pass loop as mergeAndCalculate, with inputs seeded from the raw sub-target keys. A pass
     * with no progress forces all remaining targets, and nothing runs when baseNode is null.
     */
    private void calculateTargets(LinkedList<TargetGettingKey> calGettingKeys, Node baseNode, List<TargetGettingKey> targetGettingKeys) {
        int lastLeft = calGettingKeys.size();
        Set<TargetGettingKey> gotKeys = new HashSet<TargetGettingKey>(targetGettingKeys);
        while (!calGettingKeys.isEmpty() && baseNode != null) {
            for (Iterator<TargetGettingKey> it = calGettingKeys.iterator(); it.hasNext(); ) {
                TargetGettingKey tgk = it.next();
                BICalculatorTargetKey key = (BICalculatorTargetKey) tgk.getTargetKey();
                if (key.isAllFieldsReady(gotKeys)) {
                    ((BICalculatorTargetKey) tgk.getTargetKey()).calCalculateTarget(baseNode);
                    gotKeys.add(tgk);
                    it.remove();
                    continue;
                }
            }
            int currentLeft = calGettingKeys.size();
            if (lastLeft == currentLeft) {
                for (Iterator<TargetGettingKey> it = calGettingKeys.iterator(); it.hasNext(); ) {
                    TargetGettingKey tgk = it.next();
                    ((BICalculatorTargetKey) tgk.getTargetKey()).calCalculateTarget(baseNode);
                    gotKeys.add(tgk);
                    it.remove();
                }
            }
            lastLeft = currentLeft;
        }
    }

    /**
     * Fills the caller's two lists: calculated targets go into calGettingKeys and every sub-key
     * into targetGettingKeys, which the caller later uses for calculation. The session is cast to
     * the design type with no check, so a non-design session throws ClassCastException. A page
     * below 1 builds whole trees; otherwise each sub-key's rows come from its page cursor.
     */
    public Node queryPageNode(final BISumaryTarget[] targets, final BIDimension[] dims, PageProvider pageProvider,
                              final BIDimension[] targetDims, int pageNum, final BITargetBind base_widget,
                              final BITargetBind drill_widget, final NodeExpander expander, final String widgetName, LinkedList<TargetGettingKey> calGettingKeys, List<TargetGettingKey> targetGettingKeys) {
        BIDesignSessionIDInfo sessionIDInfor = null;
        sessionIDInfor = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(widgetName);
        int targetLength = targets.length;
        int dimLength = dims.length;
        List<Node> calNodes = new ArrayList<Node>();
        LinkedList<TargetGettingKey> nocalGettingKeys = new LinkedList<TargetGettingKey>();
        for (int i = 0; i < targetLength; i++) {
            ColumnKey[] dim_col_keys = new ColumnKey[dimLength];
            BISumaryTarget pTarget = targets[i];
            if (pTarget != null) {
                BITargetKey targetKey = pTarget.createSumaryKey();

                //最后一个指标作为预测指标
                if (i == targetLength - 1) {
                    sessionIDInfor.setPredictionTarget(pTarget);
                    // 只有预测列不存入挖掘表，挖掘表的指标要与挖掘流的属性一致
                    if (pTarget.getName().contains("_Prediction")) {
                        pTarget.setMiningTarget();
                    }
                }

                if (targetKey instanceof BICalculatorTargetKey) {
                    calGettingKeys.add(new TargetGettingKey(targetKey, pTarget.getName()));
                } else {
                    nocalGettingKeys.add(new TargetGettingKey(targetKey, pTarget.getName()));
                }
                BITargetKey[] keys = targetKey.createCalcualteTargets();
                if (keys != null) {
                    for (BITargetKey key : keys) {
                        BIDimensionTarget bit = (BIDimensionTarget) pTarget;
                        if (!bit.selfAccessablePrivilege(sessionIDInfor)) {
                            throw new NoneAccessablePrivilegeException();
                        }
                        for (int j = 0; j < dimLength; j++) {
                            BIDimension dim = dims[j];
                            if (dim != null) {
                                if (!bit.hasAccessablePrivilege(dim, sessionIDInfor)) {
                                    throw new NoneAccessablePrivilegeException();
                                }
                                ColumnKey ck = bit.createColumnKey(dim);
                                dim_col_keys[j] = ck;
                            }
                        }
                        ColumnKey[] keys1 = new ColumnKey[targetDims.length];
                        for (int j = 0; j < targetDims.length; j++) {
                            BIDimension dim = targetDims[j];
                            if (dim != null) {
                                if (!bit.hasAccessablePrivilege(dim, sessionIDInfor)) {
                                    throw new NoneAccessablePrivilegeException();
                                }
                                ColumnKey ck = bit.createColumnKey(dim);
                                keys1[j] = ck;
                            }
                        }

                        ColumnkeyGVIGetter calValueGetter = sessionIDInfor.createFilterGvi(dim_col_keys, key.createKey(), bit, null);

                        //合并联动组件和钻取组件的过滤条件
                        if (base_widget != null) {
                            calValueGetter = calValueGetter.AND(base_widget.createFilterIndex(key.createKey(), widgetName, base_widget.getBase_widget()));
                        }
                        if (drill_widget != null) {
                            calValueGetter = calValueGetter.AND(drill_widget.createDrillFilterIndex(key.createKey(), bit, widgetName));
                        }
                        int end = -1;
                        boolean gotFinalNode = true;
                        ColumnKey[] keys0 = dim_col_keys;
                        targetGettingKeys.add(new TargetGettingKey(key, pTarget.getName()));
                        // The cursor is looked up even for pages below 1, where it is not used.
                        CubeEngineUtils.PageCursor pageCursor = pageProvider.get(getInstance().createGroupKey(keys0, key, calValueGetter));
                        if (pageNum < 1) {
                            calNodes.add(getInstance().createNode(keys0, key, calValueGetter, pageNum, end, gotFinalNode, expander));
                        } else {
                            // For example, if getRowAt(2) is 40 and getRowAt(3) is 60, page 3
                            // requests rows from 40 with a count of 20.
                            int rowStart = pageCursor.getRowAt(pageNum - 1);
                            int rows = pageCursor.getRowAt(pageNum) - pageCursor.getRowAt(pageNum - 1);
                            calNodes.add(getInstance().createNode(keys0, key, calValueGetter, rowStart, rows, gotFinalNode, expander));
                        }
                    }
                }
            }
        }
        return CubeEngineUtils.mergeNodes(calNodes.toArray(new Node[calNodes.size()]), targetGettingKeys.toArray(new TargetGettingKey[targetGettingKeys.size()]));
    }

    /**
     * Differs from queryPageNode in four ways: no prediction marking, no separate non-calculated
     * list, a window that runs one page further, and a final cut with createPageNode(1, xShift).
     * For example, page 3 with 5 finished pages reads from getRowAt(2) to getRowAt(4). With only 3
     * finished pages the end caps at getRowAt(3).
     */
    public Node queryPageNodeWithOffset(final BISumaryTarget[] targets, final BIDimension[] dims, PageProvider pageProvider,
                                        final BIDimension[] targetDims, int pageNum, int xShift, final BITargetBind base_widget,
                                        final BITargetBind drill_widget, final NodeExpander expander, final String widgetName, LinkedList<TargetGettingKey> calGettingKeys, List<TargetGettingKey> targetGettingKeys) {
        BIDesignSessionIDInfo sessionIDInfor = null;
        sessionIDInfor = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(widgetName);
        int targetLength = targets.length;
        int dimLength = dims.length;
        List<Node> calNodes = new ArrayList<Node>();
        for (int i = 0; i < targetLength; i++) {
            ColumnKey[] dim_col_keys = new ColumnKey[dimLength];
            BISumaryTarget pTarget = targets[i];
            if (pTarget != null) {
                BITargetKey targetKey = pTarget.createSumaryKey();
                if (targetKey instanceof BICalculatorTargetKey) {
                    calGettingKeys.add(new TargetGettingKey(targetKey, pTarget.getName()));
                }
                BITargetKey[] keys = targetKey.createCalcualteTargets();
                if (keys != null) {
                    for (BITargetKey key : keys) {
                        BIDimensionTarget bit = (BIDimensionTarget) pTarget;
                        if (!bit.selfAccessablePrivilege(sessionIDInfor)) {
                            throw new NoneAccessablePrivilegeException();
                        }
                        for (int j = 0; j < dimLength; j++) {
                            BIDimension dim = dims[j];
                            if (dim != null) {
                                if (!bit.hasAccessablePrivilege(dim, sessionIDInfor)) {
                                    throw new NoneAccessablePrivilegeException();
                                }
                                ColumnKey ck = bit.createColumnKey(dim);
                                dim_col_keys[j] = ck;
                            }
                        }
                        ColumnKey[] keys1 = new ColumnKey[targetDims.length];
                        for (int j = 0; j < targetDims.length; j++) {
                            BIDimension dim = targetDims[j];
                            if (dim != null) {
                                if (!bit.hasAccessablePrivilege(dim, sessionIDInfor)) {
                                    throw new NoneAccessablePrivilegeException();
                                }
                                ColumnKey ck = bit.createColumnKey(dim);
                                keys1[j] = ck;
                            }
                        }

                        ColumnkeyGVIGetter calValueGetter = sessionIDInfor.createFilterGvi(dim_col_keys, key.createKey(), bit, null);

                        //合并联动组件和钻取组件的过滤条件
                        if (base_widget != null) {
                            calValueGetter = calValueGetter.AND(base_widget.createFilterIndex(key.createKey(), widgetName, base_widget.getBase_widget()));
                        }
                        if (drill_widget != null) {
                            calValueGetter = calValueGetter.AND(drill_widget.createDrillFilterIndex(key.createKey(), bit, widgetName));
                        }
                        int end = -1;
                        boolean gotFinalNode = true;
                        ColumnKey[] keys0 = dim_col_keys;
                        targetGettingKeys.add(new TargetGettingKey(key, pTarget.getName()));
                        CubeEngineUtils.PageCursor pageCursor = pageProvider.get(getInstance().createGroupKey(keys0, key, calValueGetter));
                        if (pageNum < 1) {
                            calNodes.add(getInstance().createNode(keys0, key, calValueGetter, pageNum, end, gotFinalNode, expander));
                        } else {
                            int x = Math.min(pageCursor.getFinishedCount(), pageNum + 1);
                            int rowStart = pageCursor.getRowAt(pageNum - 1);
                            int rows = pageCursor.getRowAt(x) - pageCursor.getRowAt(pageNum - 1);
                            calNodes.add(getInstance().createNode(keys0, key, calValueGetter, rowStart, rows, gotFinalNode, expander));
                        }
                    }
                }
            }
        }
        Node rtn = CubeEngineUtils.mergeNodes(calNodes.toArray(new Node[calNodes.size()]), targetGettingKeys.toArray(new TargetGettingKey[targetGettingKeys.size()]));
        // The page cut is skipped for pages below 1, which return the whole merged tree.
        if (pageNum >= 1) {
            rtn = rtn.createPageNode(1, xShift);
        }
        return rtn;
    }

    /**
     * Walks the session's records in parallel lists, where index j of the string maps and the
     * number maps describe one record. For each record, values are first added on the root and
     * then down the record's path. A name such as "sales_Prediction" takes the value stored under
     * "sales". Counter targets add 1 per record, and calculated targets get nothing here.
     */
    public Node fillPredictionValues(Node baseNode, BIDesignSessionIDInfo sessionInfo, BIDimension[] dims, BISumaryTarget[] pTargets) {
        LinkedList<HashMap<String, String>> stringMaps = sessionInfo.getStringMaps();
        LinkedList<HashMap<String, Double>> numberMaps = sessionInfo.getNumberMaps();
        for (int j = 0; j < stringMaps.size(); j++) {
            Node currentNode = baseNode;
            for (int k = 0; k < pTargets.length; k++) {
                String target = pTargets[k].getName();
                if (target.contains("_Prediction")) {
                    String fatherTarget = target.split("_Prediction")[0];
                    currentNode.addSummaryValue(new TargetGettingKey(pTargets[k].createSumaryKey(), target), numberMaps.get(j).get(fatherTarget));
                } else if (pTargets[k] instanceof BICounterTarget) {
                    currentNode.addSummaryValue(new TargetGettingKey(pTargets[k].createSumaryKey(), target), 1d);
                } else if (!(pTargets[k] instanceof BICalculateTarget)) {
                    currentNode.addSummaryValue(new TargetGettingKey(pTargets[k].createSumaryKey(), target), numberMaps.get(j).get(target));
                }
            }
            fillPredictionNodes(currentNode, dims, pTargets, stringMaps, numberMaps, j);
        }
        return baseNode;
    }

    /**
     * Descends by first child, with level i matching dims[i], and scans siblings for the record's
     * value at that level. On a match, every target's value, looked up by its own name, is added
     * to that node. Without a match, a new node is linked in at that level and a chain is built
     * for the remaining dimensions, each node carrying the record's values. For example, dims
     * [region, city] with an unseen region give a new region node with a new city node under it.
     */
    private void fillPredictionNodes(Node currentNode, BIDimension[] dims, BISumaryTarget[] pTargets,
                                     LinkedList<HashMap<String, String>> stringMaps, LinkedList<HashMap<String, Double>> numberMaps, int j) {
        int i = -1;
        boolean flag = false;//为true时表示已补建了缺少的节点
        while (!currentNode.isEmptyChilds()) {
            currentNode = currentNode.getFirstChild();
            String dimName = dims[++i].getName();
            // Node data is cast to String, so this path expects string-valued dimension nodes.
            String tmp = (String) currentNode.getData();
            while (!ComparatorUtils.equals(tmp, stringMaps.get(j).get(dimName))) {//如果当前节点值不等，用它的兄弟节点继续找
                if (currentNode.getSibling() != null) {
                    currentNode = currentNode.getSibling();
                } else {//在该层找不到相同的节点
                    Node tmpNode = new Node(dims[i].createColumnKey(null), stringMaps.get(j).get(dimName));
                    currentNode.setSibling(tmpNode);
                    currentNode.getParent().addChild(tmpNode);
                    tmpNode.setParent(currentNode.getParent());
                    for (int k1 = 0; k1 < pTargets.length; k1++) {
                        String target = pTargets[k1].getName();
                        if (target.contains("_Prediction")) {
                            String fatherTarget = target.split("_Prediction")[0];
                            tmpNode.addSummaryValue(new TargetGettingKey(pTargets[k1].createSumaryKey(), target), numberMaps.get(j).get(fatherTarget).doubleValue());
                        } else if (pTargets[k1] instanceof BICounterTarget) {
                            tmpNode.addSummaryValue(new TargetGettingKey(pTargets[k1].createSumaryKey(), target), 1d);
                        } else if (!(pTargets[k1] instanceof BICalculateTarget)) {
                            tmpNode.addSummaryValue(new TargetGettingKey(pTargets[k1].createSumaryKey(), target), numberMaps.get(j).get(target).doubleValue());
                        }
                    }
                    currentNode = tmpNode;
                    flag = true;
                    while (i < dims.length - 1) {
                        i++;
                        tmpNode = new Node(dims[i].createColumnKey(null), stringMaps.get(j).get(dims[i].getName()));
                        currentNode.addChild(tmpNode);
                        tmpNode.setParent(currentNode);
                        for (int k1 = 0; k1 < pTargets.length; k1++) {
                            String target = pTargets[k1].getName();
                            if (target.contains("_Prediction")) {
                                String fatherTarget = target.split("_Prediction")[0];
                                tmpNode.addSummaryValue(new TargetGettingKey(pTargets[k1].createSumaryKey(), target), numberMaps.get(j).get(fatherTarget).doubleValue());
                            } else if (pTargets[k1] instanceof BICounterTarget) {
                                tmpNode.addSummaryValue(new TargetGettingKey(pTargets[k1].createSumaryKey(), target), 1d);
                            } else if (!(pTargets[k1] instanceof BICalculateTarget)) {
                                tmpNode.addSummaryValue(new TargetGettingKey(pTargets[k1].createSumaryKey(), target), numberMaps.get(j).get(target).doubleValue());
                            }
                        }
                        currentNode = tmpNode;
                    }
                    break;
                }
            }
            // Once a missing branch was built, the whole remaining path exists and already holds
            // its values, so the descent stops.
            if (flag) {
                break;
            }
            Node rdNode = currentNode;
            for (int k1 = 0; k1 < pTargets.length; k1++) {
                rdNode.addSummaryValue(new TargetGettingKey(pTargets[k1].createSumaryKey(), pTargets[k1].getName()),
                        numberMaps.get(j).get(pTargets[k1].getName()).doubleValue());
            }
		}
    }

    /**
     * Only applies when attrClass at the prediction index is 0. For each leaf in the sibling chain
     * from the leftmost one, the matching instance is located and prediction minus real is stored
     * under the prediction target. For example, a prediction of 12.5 against a real 10 stores 2.5.
     * The shift is one more than the one used in mergeAndCalculate.
     */
    public Node fillMiningErrors(Node baseNode, BIDesignSessionIDInfo sessionInfo) {
        MiningStream minStream = sessionInfo.getMiningStream();
        int pid = minStream.getPID();
        double[] realInsVal = minStream.outputInstances()[pid];
        double[] preInsVal = minStream.outputPrediction();
        int[] attrClass = minStream.getAttrClass();
        if (attrClass[pid] == 0) {
            Node firstNode = baseNode;
            while (!firstNode.isEmptyChilds()) {
                firstNode = firstNode.getFirstChild();
            }
            int rdSize = firstNode.getSumarySize();
            int shift = attrClass.length - rdSize + 1;
            int p = 0;
            BISumaryTarget preTarget = sessionInfo.getPredictionTarget();
            String target = preTarget.getName();
            TargetGettingKey key = new TargetGettingKey(preTarget.createSumaryKey(), target);
            p = findMatchingInstance(firstNode, minStream, p, shift);
            firstNode.addSummaryValue(key, preInsVal[p] - realInsVal[p]);
            // The position only grows, so leaves must meet their instances in ascending instance
            // order.
            p++;

            while (firstNode.getSibling() != null) {
                firstNode = firstNode.getSibling();
                p = findMatchingInstance(firstNode, minStream, p, shift);
                firstNode.addSummaryValue(key, preInsVal[p] - realInsVal[p]);
                p++;
            }
        }
        return baseNode;
    }

    /**
     * Builds the path's attribute index vector, from the leaf's level shift-1 up to level 0, by
     * climbing parents. The clone is given the original's parent so the climb runs through the
     * real tree. The scan then moves p forward until the instance columns at p equal that vector
     * under ComparatorUtils.equals. For example, with a shift of 2, a path [X, B] with indexes [0,
     * 1] stops at the first p where column 0 holds 0 and column 1 holds 1.
     */
    private int findMatchingInstance(Node currentNode, MiningStream minStream, int p, int shift) {
        Node cloneNode = currentNode.createCloneNode();
        cloneNode.setParent(currentNode.getParent());
        LinkedList<String>[] attrValues = minStream.getAttrValues();
        int[] attrGroup = minStream.getAttrGroup();
        double[] insIndex = new double[shift];
        double[] insValue = new double[shift];
        double[][] realInsVal = minStream.outputInstances();
        for (int i = shift - 1; i >= 0; i--) {
            insIndex[i] = getAttrIndex(cloneNode.getData(), attrValues[i], attrGroup[i]);
            cloneNode = cloneNode.getParent();
        }
        for (int i = 0; i < shift; i++) {
            insValue[i] = realInsVal[i][p];
        }
        while (!ComparatorUtils.equals(insIndex, insValue)) {
            p++;
            for (int i = 0; i < shift; i++) {
                insValue[i] = realInsVal[i][p];
            }
        }
        return p;
    }

    /**
     * Date keys are turned into text with the attribute's group setting; other data is cast to
     * String. The value's position in the attribute's list is returned as a double, and a value
     * not in the list gives -1.0 from indexOf.
     */
    private double getAttrIndex(Object tmp, LinkedList<String> attrValues, int attrGroup) {
        String fstr = "";
        if (tmp instanceof DateKey) {
            fstr = Node2Instances.getDateString(attrGroup, (DateKey) tmp);
        } else {
            fstr = (String) tmp;
        }
        return attrValues.indexOf(fstr);
    }

    /**
     * Builds a dimension-only tree with no targets. An empty target array means checkPrivilege
     * applies only the single-table rule across the dimensions. The page count is registered only
     * when the widget has a non-empty name. Expansion starts at level 1 because the page node's
     * children already hold the first dimension, and a page of -1 forces full expansion.
     */
    public Node queryPageNodeForWidget(BISumaryWidget widget, BIDimension[] dims, NodeExpander expander, int pageNum, BITargetBind base_widget, BITargetBind drill_widget, final String widgetName) {
        checkPrivilege(new BISumaryTarget[]{}, dims);
        SessionIDInfor sesIdInfor = SessionDealWith.getSessionIDInfor(widgetName);
        if (!(sesIdInfor instanceof BIDesignSessionIDInfo)) {
            throw new NoneAccessablePrivilegeException();
        }
        BIDesignSessionIDInfo info = (BIDesignSessionIDInfo) sesIdInfor;
        String uuid = widget == null ? null : widget.getWidgetName();
        PageProvider pageProvider = createDimensionPageProvider(dims, widgetName, info, base_widget, drill_widget);
        DiskBaseRootNode baseRoot = pageProvider.getFirst().getRootNode();
        if (!StringUtils.isEmpty(uuid)) {
            info.setWidgetTotalPages(uuid, pageProvider);
        }
        Node baseNode = null;
        boolean needAll = widget == null ? false : widget.needPreCalculateAll();
        if (needAll) {
            baseNode = baseRoot.getNewNodeByPage(-1);
        } else {
            baseNode = baseRoot.getNewNodeByPage(pageNum);
        }
        if (pageNum == -1) {
            expandNode(info, baseNode, NodeExpander.ALL_EXPANDER, 1, dims);
        } else {
            expandNode(info, baseNode, expander, 1, dims);
        }
        return baseNode;
    }

    /**
     * Keys on the first dimension only, counted with a CountKey and filtered by the session filter
     * for its table plus any linkage or drill filters. The son keys are [filter key, first
     * dimension key], the same shape collectGroupKeys builds for no targets. This lets the
     * PageGroupKey here match the one getPageProvider computes in that case.
     */
    public static PageProvider createDimensionPageProvider(final BIDimension[] dims, final String widgetName,
                                                           BIDesignSessionIDInfo info, final BITargetBind base_widget, final BITargetBind drill_widget) {
        ColumnKey[] usernametmp = new ColumnKey[1];
        usernametmp[0] = dims[0].createColumnKey(null);
        BITableKey basekey = usernametmp[0].createKey();
        BITargetKey targetKey = new CountKey(usernametmp[0], null);
        GroupValueIndex groupValueIndex = info.createFilterGvi(basekey);
        if (base_widget != null) {
            groupValueIndex = CubeEngineUtils.andIndexes(groupValueIndex, base_widget.createFilterIndex(targetKey.createKey(), widgetName, base_widget.getBase_widget()));
        }
        if (drill_widget != null) {
            groupValueIndex = CubeEngineUtils.andIndexes(groupValueIndex, drill_widget.createDrillFilterIndex4NoneTarget(targetKey.createKey(), widgetName));
        }
        ColumnkeyGVIGetter calValueGetter = new ColumnkeyGVIGetter(groupValueIndex);
        calValueGetter.setCalValue(groupValueIndex);
        ColumnKey[] sonKeys = getInstance().copyKeysWithRelation(usernametmp, basekey);
        ColumnKey[] sonsonKeys = new ColumnKey[sonKeys.length + 1];
        sonsonKeys[0] = new UserRightColumnKey(calValueGetter, basekey);
        sonsonKeys[1] = sonKeys[0];
        GroupKey group = new GroupKey(basekey, sonsonKeys);
        HashSet<GroupKey> keySets = new HashSet<GroupKey>();
        keySets.add(group);
        PageGroupKey pageKey = new PageGroupKey(keySets);
        return GroupManager.getGroupManager()
                .getGroupPages(pageKey, new ValueCreater<PageProvider>() {


                    @Override
                    public PageProvider createNewObject() {
                        PageProvider pageProvider = getInstance().createPageProvider(new BISumaryTarget[]{}, dims,
                                new BISumaryTarget[]{}, base_widget, drill_widget, widgetName);
                        return pageProvider;
                    }
                });
    }

    /**
     * Dimension-only counterpart of queryComplexPages: regions come from the merged provider, and
     * non-static regions read their page straight from the provider's root node. Each region is
     * then expanded from level 1 with its own expander. An interrupt from region lookup is passed
     * to the caller.
     */
    public Map<Integer, Node> queryComplexPageNodes(BISumaryWidget widget, BIComplexExecutData complexTmp, ComplexExpander expander, boolean isxField, int pageNum, BITargetBind base_widget, BITargetBind drill_widget, String widgetName) throws InterruptedException {
        boolean[] needAllIdxRegions = widget.needComplexPreCalculateAll(complexTmp);
        String uuid = widget == null ? null : widget.getWidgetName();
        SessionIDInfor sesIDInfor = SessionDealWith.getSessionIDInfor(widgetName);
        if (!(sesIDInfor instanceof BIDesignSessionIDInfo)) {
            throw new NoneAccessablePrivilegeException();
        }
        BIDesignSessionIDInfo info = (BIDesignSessionIDInfo) sesIDInfor;
        ComplexMergePageProvider cmpp = createComplexProvider(complexTmp, needAllIdxRegions, widget, widgetName, info, base_widget, drill_widget);
        info.setWidgetTotalPages(uuid, cmpp);
        List<ComplexRegionPageInfor> calGettingKeys = cmpp.getUsedRegionFromPage(pageNum);
        Map<Integer, Node> resultMap = new HashMap<Integer, Node>();
        int regionSize = calGettingKeys.size();
        for (int i = 0; i < regionSize; i++) {
            ComplexRegionPageInfor tmp = calGettingKeys.get(i);
            int index = tmp.getRegionIndex();
            BIDimension[] dims = complexTmp.getDimensionArray(index);
            PageProvider pageProvider = cmpp.getPageProvide(index);
            Node baseNode = null;
            int shiftCount = tmp.getShiftCount();
            int nowX = pageNum - tmp.getStartPage() + 1;
            if (needAllIdxRegions[index]) {
                if (pageNum == -1) {
                    baseNode = ((StaticComplexProvider) pageProvider).getPageNode(pageNum);
                } else if (i == 0) {
                    baseNode = ((StaticComplexProvider) pageProvider).getPageNode(nowX, shiftCount);
                } else {
                    baseNode = ((StaticComplexProvider) pageProvider).getPageNode(nowX).createBeforeCountNode(20 - shiftCount);
                }
            } else {
                // The first region gets its page with the shift applied. Later regions keep
                // createBeforeCountNode(20 - shiftCount) of their page; for example, a shift of 5
                // keeps 15.
                DiskBaseRootNode baseRoot = pageProvider.getFirst().getRootNode();
                if (pageNum == -1) {
                    baseNode = baseRoot.getNewNodeByPage(pageNum);
                } else if (i == 0) {
                    baseNode = baseRoot.getNewNodeByPage(nowX, shiftCount);
                } else {
                    baseNode = ((Node) baseRoot.getNodeByPage(nowX)).createBeforeCountNode(20 - shiftCount);
                }
            }
            if (pageNum == -1) {
                expandNode(info, baseNode, NodeExpander.ALL_EXPANDER, 1, dims);
            } else {
                expandNode(info, baseNode, isxField ? expander.getYExpander(index) : expander.getXExpander(index), 1, dims);
            }
            resultMap.put(index, baseNode);
        }
        return resultMap;
    }

    /**
     * Builds one provider per region, in region order, either a static provider or a dimension
     * page provider. Unlike createComplexPageProvider, nothing is registered on the session here;
     * the caller does that.
     */
    public ComplexMergePageProvider createComplexProvider(BIComplexExecutData complexTmp, boolean[] needAllIdxRegions,
                                                          BISumaryWidget widget, String widgetName, BIDesignSessionIDInfo info, final BITargetBind base_widget,
                                                          final BITargetBind drill_widget) {
        int length = complexTmp.getDimensionArrayLength();
        ArrayList<PageProvider> ps = new ArrayList<PageProvider>();
        for (int i = 0; i < length; i++) {
            PageProvider p = null;
            BIDimension[] dims = complexTmp.getDimensionArray(i);
            if (needAllIdxRegions[i]) {
                StaticComplexProvider sp = new StaticComplexProvider(widget, dims, info, widgetName, base_widget, drill_widget);
                p = sp;
            } else {
                p = createDimensionPageProvider(dims, widgetName, info, base_widget, drill_widget);
            }
            ps.add(p);
        }
        ComplexMergePageProvider cmpp = new ComplexMergePageProvider(ps);
        return cmpp;
    }

    /**
     * Recursively adds children for dimension pos under each child that the expander marks as
     * expanded. Recursion stops on a null expander or once pos passes the last dimension. For
     * example, with three dimensions, pos 3 returns at once. Each expanded child's rows are
     * narrowed by the path above it. The child then gets a placeholder path, every column value,
     * values found by traversal, or only the values whose index hasSameValue reports for the
     * narrowed rows.
     */
    private void expandNode(BIDesignSessionIDInfo info, Node node, NodeExpander expander, int pos, BIDimension[] currentDims) {
        if (expander == null) {
            return;
        }
        if (pos > currentDims.length - 1) {
            return;
        }
        ColumnKey[] usernametmp = new ColumnKey[currentDims.length];
        for (int i = 0; i < currentDims.length; i++) {
            usernametmp[i] = currentDims[i].createColumnKey(null);
        }
        int childLength = node.getChildLength();
        for (int i = 0; i < childLength; i++) {
            if (expander.isChildExpand(i)) {
                ColumnKey ck = usernametmp[pos];
                BITargetKey targetKey = new CountKey(ck, null);
                // When the session gives no filter for this column, the table's all-show index
                // stands in, so the narrowing below starts from every visible row.
                GroupValueIndex groupValueIndex = info.createFilterGvi(new ColumnKey[]{ck}, targetKey.createKey());
                if (groupValueIndex == null) {
                    groupValueIndex = getInstance().getTableIndex(ck).getAllShowIndex();
                }
                Node child = node.getChild(i);
                GroupValueIndex rdGvi = filterIndexByPath(child, groupValueIndex, currentDims, pos, targetKey);
                // No rows remain, so a chain of empty values down to the last dimension is added
                // to keep the tree's depth uniform.
                if (rdGvi.isAllEmpty()) {
                    child.addChild(createEmptyPath(usernametmp, usernametmp.length, pos));
                } else if (rdGvi.get1PostionCount() == rdGvi.getRowCount()) {
                    Iterator iter = ck.createValueMapIterator(targetKey.createKey());
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        Object stk = entry.getKey();
                        child.addChild(new Node(ck, stk));
                    }
                    if (child.getChildLength() == 0) {
                        child.addChild(createEmptyPath(usernametmp, usernametmp.length, pos));
                    } else {
                        expandNode(info, child, expander.getChildExpander(i), pos + 1, currentDims);
                    }
                } else if (ck.isSupperLargeGroup()) {
                    if (expandByTraversal(ck, rdGvi, child, usernametmp, info, expander, pos, currentDims, i)) {
                        continue;
                    }
                } else {
                    Iterator iter = ck.createValueMapIterator(targetKey.createKey());
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        Object stk = entry.getKey();
                        // Null group values are skipped, and a value is kept only when its own
                        // index and the path's rows pass hasSameValue.
                        if (stk != null) {
                            GroupValueIndex rdGvi0 = (GroupValueIndex) entry.getValue();
                            if (rdGvi0 != null && rdGvi0.hasSameValue(rdGvi)) {
                                child.addChild(new Node(ck, stk));
                            }
                        }
                    }
                    if (child.getChildLength() == 0) {
                        child.addChild(createEmptyPath(usernametmp, usernametmp.length, pos));
                    } else {
                        expandNode(info, child, expander.getChildExpander(i), pos + 1, currentDims);
                    }
                }
            }
        }

    }

    /**
     * Collects the distinct non-null values of the remaining rows into a set ordered by the
     * column's comparator, so duplicates collapse and children come out sorted. It returns true
     * only when no value was found and a placeholder path was added; otherwise it recurses into
     * the next level and returns false.
     */
    private boolean expandByTraversal(final ColumnKey ck, GroupValueIndex rdGvi, Node child, ColumnKey[] usernametmp,
                                      BIDesignSessionIDInfo info, NodeExpander expander, int pos, BIDimension[] currentDims, int i) {
        final Set sortedStrings = new TreeSet(ck.getComparator());
        final CubeTable tableIndex = getInstance().getTableIndex(ck);
        final int columnIndex = ck.getColumnIndex(tableIndex);
        rdGvi.Traversal(new TraversalAction() {
            @Override
            public void actionPerformed(int[] rows) {
                for (int i = 0; i < rows.length; i++) {
                    Object rowValue = tableIndex.getRowValue(columnIndex, rows[i]);
                    if (rowValue != null) {
                        sortedStrings.add(rowValue);
                    }
                }
            }
        });
        //将sortedStrings中的值添加到孙子节点中
        Iterator iter = sortedStrings.iterator();
        while (iter.hasNext()) {
            Object stk = iter.next();
            child.addChild(new Node(ck, stk));
        }
        if (child.getChildLength() == 0) {
            child.addChild(createEmptyPath(usernametmp, usernametmp.length, pos));
            return true;
        } else {
            expandNode(info, child, expander.getChildExpander(i), pos + 1, currentDims);
        }
        return false;
    }

    /**
     * Climbs from the node to the root. At the step numbered count, the node is at level pos-count
     * and uses that dimension's column. For example, with pos 1 the child is filtered by dims[0]
     * and the climb ends at the root. Null data and columns with no relation to the target's table
     * are skipped. Only date and string columns narrow the rows.
     */
    private GroupValueIndex filterIndexByPath(Node base, GroupValueIndex rdGvi, BIDimension[] currentDims, int pos, BITargetKey targetKey) {
        int count = 0;
        Node baseNode = base;
        while (baseNode.getParent() != null) {
            count++;
            ColumnKey ck = currentDims[pos - count].createColumnKey(null);
            Object tmp = baseNode.getData();
            baseNode = baseNode.getParent();
            if (tmp == null || ck.getRelationList(targetKey.createKey()) == null) {
                continue;
            }
            if (ck instanceof DateColumnKey) {
                DateKey tmps = new DateKey();
                // Date data may arrive as JSON, as a DateKey or as text. A JSON parse failure is
                // swallowed and leaves the freshly created DateKey in place.
                if (tmp instanceof JSONObject) {
                    try {
                        tmps.parseJSON((JSONObject) tmp);
                    } catch (Exception ex) {
                    }
                } else if (tmp instanceof DateKey) {
                    tmps = (DateKey) tmp;
                } else {
                    tmps = ((DateColumnKey) ck).getDateValueFromString(tmp.toString());
                }
                Set set = new HashSet();
                set.add(tmps);
                DateKeyTargetFilterValue dateFilterValue = new DateKeyTargetFilterValue(((DateColumnKey) ck).getGroupDate(), set);
                GroupValueIndex DateKeyGVI = dateFilterValue.createFilterIndex(ck, targetKey.createKey());
                rdGvi = rdGvi.AND(DateKeyGVI);
            } else if (ck instanceof StringColumnKey) {
                Set set = ((StringColumnKey) ck).createFilterValueSet((String) tmp);
                StringINFilterValue StringFilterValue = new StringINFilterValue(set);
                GroupValueIndex StringGVI = StringFilterValue.createFilterIndex(ck, targetKey.createKey());
                rdGvi = rdGvi.AND(StringGVI);
            }
        }
        return rdGvi;
    }

    /**
     * Builds a single chain of empty-value nodes from level pos to the last key. For example,
     * length 3 and pos 1 give an empty node for key 1 holding an empty node for key 2. pos must be
     * below length.
     */
    private Node createEmptyPath(ColumnKey[] keys, int length, int pos) {
        if (pos == length - 1) {
            return new Node(keys[pos], keys[pos].createEmptyValue());
        } else {
            Node tmp = new Node(keys[pos], keys[pos].createEmptyValue());
            tmp.addChild(createEmptyPath(keys, length, pos + 1));
            return tmp;
        }
    }

    /**
     * Builds one root node per group, which may create or fetch NodeTreeBuilders, and merges them
     * into one provider.
     */
    public PageProvider createPageProvider(BISumaryTarget[] targets, BIDimension[] dims, BISumaryTarget[] pTargets,
                                           final BITargetBind base_widget, final BITargetBind drill_widget, final String widgetName) {
        Map<GroupKey, DiskBaseRootNode> groupnodes = collectGroupRoots(targets, dims, pTargets, base_widget, drill_widget, widgetName);
        return CubeEngineUtils.createMergePageProvider(groupnodes);
    }

    /**
     * With no targets, a single group keyed on the first dimension is counted and filtered by the
     * session and widget filters. Otherwise there is one entry per calculate sub-key with the row
     * dimensions' keys. Entries with equal GroupKeys overwrite each other in the map.
     */
    public Map<GroupKey, DiskBaseRootNode> collectGroupRoots(BISumaryTarget[] targets, BIDimension[] dims, BISumaryTarget[] pTargets, final BITargetBind base_widget,
                                                             final BITargetBind drill_widget, final String widgetName) {
        SessionIDInfor sesIDInfor = SessionDealWith.getSessionIDInfor(widgetName);
        if (!(sesIDInfor instanceof BIDesignSessionIDInfo)) {
            throw new NoneAccessablePrivilegeException();
        }
        BIDesignSessionIDInfo info = (BIDesignSessionIDInfo) sesIDInfor;
        BISumaryTarget[] mergedTargets = mergeTargets(dims, targets, pTargets);
        int targetLength = mergedTargets.length;
        int dimLength = dims.length;
        Map<GroupKey, DiskBaseRootNode> groupnodes = new HashMap();
        if (targetLength == 0) {
            ColumnKey[] usernametmp = new ColumnKey[1];
            usernametmp[0] = dims[0].createColumnKey(null);
            BITargetKey targetKey = new CountKey(usernametmp[0], null);
            // This branch builds the session filter from the column keys and the table key, while
            // collectGroupKeys builds it from the table key alone.
            GroupValueIndex groupValueIndex = info.createFilterGvi(usernametmp, targetKey.createKey());
            if (base_widget != null) {
                groupValueIndex = CubeEngineUtils.andIndexes(groupValueIndex, base_widget.createFilterIndex(targetKey.createKey(), widgetName, base_widget.getBase_widget()));
            }
            if (drill_widget != null) {
                groupValueIndex = CubeEngineUtils.andIndexes(groupValueIndex, drill_widget.createDrillFilterIndex4NoneTarget(targetKey.createKey(), widgetName));
            }
            ColumnkeyGVIGetter calValueGetter = new ColumnkeyGVIGetter(groupValueIndex);
			calValueGetter.setCalValue(groupValueIndex);
            groupnodes.put(getInstance().createGroupKey(usernametmp, targetKey, calValueGetter), getInstance().buildRootNode(usernametmp, targetKey, calValueGetter));
        } else {
            for (int i = 0; i < targetLength; i++) {

                ColumnKey[] dim_col_keys = new ColumnKey[dimLength];
                BISumaryTarget bist = mergedTargets[i];
                if (bist != null) {

                    BITargetKey[] keys = bist.createSumaryKey().createCalcualteTargets();
                    if (keys != null) {
                        for (BITargetKey key : keys) {
                            BIDimensionTarget bit = (BIDimensionTarget) bist;
                            if (!bit.selfAccessablePrivilege(info)) {
                                throw new NoneAccessablePrivilegeException();
                            }
                            for (int j = 0; j < dimLength; j++) {
                                BIDimension dim = dims[j];
                                if (dim != null) {
                                    if (!bit.hasAccessablePrivilege(dim, info)) {
                                        throw new NoneAccessablePrivilegeException();
                                    }
                                    ColumnKey ck = bit.createColumnKey(dim);
                                    dim_col_keys[j] = ck;
                                }
                            }
                            ColumnkeyGVIGetter calValueGetter = info.createFilterGvi(dim_col_keys, key.createKey(), bit, null);
                            if (base_widget != null) {
                                calValueGetter = calValueGetter.AND(base_widget.createFilterIndex(key.createKey(), widgetName, base_widget.getBase_widget()));
                            }
                            if (drill_widget != null) {
                                calValueGetter = calValueGetter.AND(drill_widget.createDrillFilterIndex(key.createKey(), bit, widgetName));
                            }
                            groupnodes.put(getInstance().createGroupKey(dim_col_keys, key, calValueGetter), getInstance().buildRootNode(dim_col_keys, key, calValueGetter));
                        }
                    }
                }
            }
        }
        return groupnodes;
    }

    /**
     * Mirrors collectGroupRoots but only computes the keys, so no tree is built or fetched. The
     * set merges sub-keys that resolve to the same group. The target loop does nothing when the
     * no-target branch ran, since the length is then 0.
     */
    public HashSet<GroupKey> collectGroupKeys(BISumaryTarget[] targets, BIDimension[] dims, BISumaryTarget[] pTargets, final BITargetBind base_widget,
                                              final BITargetBind drill_widget, final String widgetName) {
        SessionIDInfor sesIDInfor = SessionDealWith.getSessionIDInfor(widgetName);
        if (!(sesIDInfor instanceof BIDesignSessionIDInfo)) {
            throw new NoneAccessablePrivilegeException();
        }
        BIDesignSessionIDInfo info = (BIDesignSessionIDInfo) sesIDInfor;
        BISumaryTarget[] mergedTargets = mergeTargets(dims, targets, pTargets);
        int targetLength = mergedTargets.length;
        int dimLength = dims.length;
        HashSet<GroupKey> groupSet = new HashSet<GroupKey>();
        if (targetLength == 0) {
            ColumnKey[] usernametmp = new ColumnKey[1];
            usernametmp[0] = dims[0].createColumnKey(null);
            BITableKey basekey = usernametmp[0].createKey();
            BITargetKey targetKey = new CountKey(usernametmp[0], null);
            GroupValueIndex groupValueIndex = info.createFilterGvi(basekey);
            if (base_widget != null) {

                groupValueIndex = CubeEngineUtils.andIndexes(groupValueIndex, base_widget.createFilterIndex(targetKey.createKey(), widgetName, base_widget.getBase_widget()));
            }
            if (drill_widget != null) {
                groupValueIndex = CubeEngineUtils.andIndexes(groupValueIndex, drill_widget.createDrillFilterIndex4NoneTarget(targetKey.createKey(), widgetName));

            }
            ColumnkeyGVIGetter calValueGetter = new ColumnkeyGVIGetter(groupValueIndex);
            calValueGetter.setCalValue(groupValueIndex);
            ColumnKey[] sonKeys = getInstance().copyKeysWithRelation(usernametmp, basekey);
            ColumnKey[] sonsonKeys = new ColumnKey[sonKeys.length + 1];
            sonsonKeys[0] = new UserRightColumnKey(calValueGetter, basekey);
            sonsonKeys[1] = sonKeys[0];
            groupSet.add(new GroupKey(basekey, sonsonKeys));
        }
        for (int i = 0; i < targetLength; i++) {

            ColumnKey[] dim_col_keys = new ColumnKey[dimLength];
            BISumaryTarget bist = mergedTargets[i];
            if (bist != null) {

                BITargetKey[] keys = bist.createSumaryKey().createCalcualteTargets();
                if (keys != null) {
                    for (BITargetKey key : keys) {
                        BIDimensionTarget bit = (BIDimensionTarget) bist;
                        if (!bit.selfAccessablePrivilege(info)) {
                            throw new NoneAccessablePrivilegeException();
                        }
                        for (int j = 0; j < dimLength; j++) {
                            BIDimension dim = dims[j];
                            if (dim != null) {
                                if (!bit.hasAccessablePrivilege(dim, info)) {
                                    throw new NoneAccessablePrivilegeException();
                                }
                                ColumnKey ck = bit.createColumnKey(dim);
                                dim_col_keys[j] = ck;
                            }
                        }
                        ColumnkeyGVIGetter calValueGetter = info.createFilterGvi(dim_col_keys, key.createKey(), bit, null);
                        if (base_widget != null) {
                            calValueGetter = calValueGetter.AND(base_widget.createFilterIndex(key.createKey(), widgetName, base_widget.getBase_widget()));


                        }
                        if (drill_widget != null) {
                            calValueGetter = calValueGetter.AND(drill_widget.createDrillFilterIndex(key.createKey(), bit, widgetName));
                        }

                        groupSet.add(getInstance().createGroupKey(dim_col_keys, key, calValueGetter));
                    }

                }
            }
        }
        return groupSet;
    }

    /**
     * Runs without a widget filter; all work is in queryTargetNodeWithFilter.
     */
    public Node queryTargetNode(BISumaryTarget[] targets, BIDimension[] dims) {
        return queryTargetNodeWithFilter(targets, dims, null);
    }

    /**
     * Needs no widget session and checks no privilege. Each sub-key gets a fresh design session
     * whose filter map holds only the given filter, under one fixed name, or nothing when the
     * filter is null. Trees are built whole, and calculated targets are resolved with the usual
     * pass loop. The targets array also serves as the dependency source, so any dependency must be
     * among the targets.
     */
    public Node queryTargetNodeWithFilter(BISumaryTarget[] targets, BIDimension[] dims, TargetFilter filter) {
        final BISumaryTarget[] mergedTargets = mergeTargets(dims, targets, targets);
        int targetLength = mergedTargets.length;
        int dimLength = dims.length;
        List<Node> calNodes = new ArrayList<Node>();
        List<TargetGettingKey> targetGettingKeys = new ArrayList<TargetGettingKey>();
        LinkedList<TargetGettingKey> calGettingKeys = new LinkedList<TargetGettingKey>();
        LinkedList<TargetGettingKey> nocalGettingKeys = new LinkedList<TargetGettingKey>();
        for (int i = 0; i < targetLength; i++) {
            ColumnKey[] dim_col_keys = new ColumnKey[dimLength];
            BISumaryTarget bist = mergedTargets[i];
            if (bist != null) {
                BITargetKey targetKey = bist.createSumaryKey();
                if (targetKey instanceof BICalculatorTargetKey) {
                    calGettingKeys.add(new TargetGettingKey(targetKey, bist.getName()));
                } else {
                    nocalGettingKeys.add(new TargetGettingKey(targetKey, bist.getName()));
                }
                BITargetKey[] keys = targetKey.createCalcualteTargets();
                if (keys != null) {
                    for (BITargetKey key : keys) {
                        BIDimensionTarget bit = (BIDimensionTarget) bist;
                        for (int j = 0; j < dimLength; j++) {
                            BIDimension dim = dims[j];
                            if (dim != null) {
                                ColumnKey ck = bit.createColumnKey(dim);
                                dim_col_keys[j] = ck;
                            }
                        }
                        BIDesignSessionIDInfo sessionIDInfor = new BIDesignSessionIDInfo();
                        HashMap<String, List<TargetFilter>> filterMap = new HashMap<String, List<TargetFilter>>();
                        if (filter != null) {
                            LinkedList<TargetFilter> targetFilters = new LinkedList<TargetFilter>();
                            targetFilters.add(filter);
                            filterMap.put("筛选条件", targetFilters);
                        }
                        sessionIDInfor.setFilterMap(filterMap);
                        ColumnkeyGVIGetter calValueGetter = sessionIDInfor.createFilterGvi(dim_col_keys, key.createKey(), bit, null);

                        int start = 0;
                        int end = -1;
                        boolean gotFinalNode = true;
                        NodeExpander ex = null;
                        ColumnKey[] keys0 = dim_col_keys;
                        targetGettingKeys.add(new TargetGettingKey(key, bist.getName()));
                        calNodes.add(getInstance().createNode(keys0, key, calValueGetter, start, end, gotFinalNode, ex));
                    }
                }
            }
        }
        Node rtn = CubeEngineUtils.mergeNodes(calNodes.toArray(new Node[calNodes.size()]), targetGettingKeys.toArray(new TargetGettingKey[targetGettingKeys.size()]));
        int lastLeft = calGettingKeys.size();
        Set<TargetGettingKey> gotKeys = new HashSet<TargetGettingKey>(targetGettingKeys);
        while (!calGettingKeys.isEmpty() && rtn != null) {
            for (Iterator<TargetGettingKey> it = calGettingKeys.iterator(); it.hasNext(); ) {
                TargetGettingKey tgk = it.next();
                BICalculatorTargetKey key = (BICalculatorTargetKey) tgk.getTargetKey();
                if (key.isAllFieldsReady(gotKeys)) {
                    ((BICalculatorTargetKey) tgk.getTargetKey()).calCalculateTarget(rtn);
                    gotKeys.add(tgk);
                    it.remove();
                    continue;
                }
            }
            int currentLeft = calGettingKeys.size();
            if (lastLeft == currentLeft) {
                for (Iterator<TargetGettingKey> it = calGettingKeys.iterator(); it.hasNext(); ) {
                    TargetGettingKey tgk = it.next();
                    ((BICalculatorTargetKey) tgk.getTargetKey()).calCalculateTarget(rtn);
                    gotKeys.add(tgk);
                    it.remove();
                }
            }
            lastLeft = currentLeft;
        }

        if (rtn == null) {
            return new Node(null, null);
        }
        return rtn;
    }

    /**
     * Deduplicates by name and keeps order. Each explicit target is followed by its dependencies
     * depth first, then come targets that dimensions name, looked up in pTargets. For example, [C]
     * where calculated C uses A and B gives [C, A, B]. Names a dimension uses that are not in
     * pTargets are dropped.
     */
    private BISumaryTarget[] mergeTargets(BIDimension[] dims, BISumaryTarget[] targets, BISumaryTarget[] pTargets) {
        List<BISumaryTarget> targetsList = new ArrayList<BISumaryTarget>(targets.length + 1);
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] != null && !names.contains(targets[i].getName())) {
                names.add(targets[i].getName());
                targetsList.add(targets[i]);
                if (targets[i] instanceof BICalculateTarget) {
                    collectDependentTargets(pTargets, (BICalculateTarget) targets[i], names, targetsList);
                }
            }
        }
        for (BIDimension dim : dims) {
            List<String> ss = dim.getUsedTargets();
            for (int i = 0, len = ss.size(); i < len; i++) {
                String s = ss.get(i);
                if (!names.contains(s)) {
                    BISumaryTarget t = CubeEngineUtils.findDimensionByName(s, pTargets);
                    if (t != null) {
                        names.add(t.getName());
                        targetsList.add(t);
                        if (t instanceof BICalculateTarget) {
                            collectDependentTargets(pTargets, (BICalculateTarget) t, names, targetsList);
                        }
                    }
                }
            }
        }
        return targetsList.toArray(new BISumaryTarget[targetsList.size()]);
    }

    /**
     * The shared name set stops repeats and ends cycles. For example, if A uses B and B uses A, A
     * and B are each added once and the second A is skipped.
     */
    private void collectDependentTargets(BISumaryTarget[] allTargets, BICalculateTarget children, Set<String> names, List<BISumaryTarget> targetsList) {

        List<BISumaryTarget> bis = children.createCalculateUseTarget(allTargets);
        for (int i = 0, len = bis.size(); i < len; i++) {
            BISumaryTarget t = bis.get(i);
            if (t != null && !names.contains(t.getName())) {
                names.add(t.getName());
                targetsList.add(t);
                if (t instanceof BICalculateTarget) {
                    collectDependentTargets(allTargets, (BICalculateTarget) t, names, targetsList);
                }
            }
        }
    }

    /**
     * ANDs together the session filter, the target's own filter, the linkage filter and the drill
     * filter. A null part counts as no filter, so all-null parts give null. createColumnKeys
     * returns null for empty dimensions or a null target, and that null is passed to the session
     * as is.
     */
    public GroupValueIndex getTargetFilterIndex(BIDesignSessionIDInfo sessionInfo, BIDimension[] dims, BIDimensionTarget tar, BITableKey key, final BITargetBind base_widget, final BITargetBind drill_widget, String widgetName) {
        GroupValueIndex calValueGetter = sessionInfo.createFilterGvi(createColumnKeys(dims, tar), key, tar, null).getCalValue();
        TargetFilter filter = tar.getTargetFilter();
        if (filter != null) {
            GroupValueIndex filIndex = filter.createFilterIndex(key.createKey());
            if (calValueGetter == null) {
                calValueGetter = filIndex;
            } else {
                calValueGetter = calValueGetter.AND(filIndex);
            }
        }

        if (base_widget != null) {
            GroupValueIndex filIndex = base_widget.createFilterIndex(key.createKey(), widgetName, base_widget.getBase_widget());
            if (calValueGetter == null) {
                calValueGetter = filIndex;
            } else {
                calValueGetter = calValueGetter.AND(filIndex);
            }
        }
        if (drill_widget != null) {
            GroupValueIndex filIndex = drill_widget.createDrillFilterIndex4Dimension(key.createKey(), widgetName);
            if (calValueGetter == null) {
                calValueGetter = filIndex;
            } else {
                calValueGetter = calValueGetter.AND(filIndex);
            }
        }
        return calValueGetter;
    }

    /**
     * Same combination as getTargetFilterIndex without a target filter. It uses the dimensions'
     * own column keys, and the dimension variants of the linkage and drill filters.
     */
    public GroupValueIndex getDimensionFilterIndex(BIDesignSessionIDInfo sessionInfo, BIDimension[] dims, BITableKey key, final BITargetBind base_widget, final BITargetBind drill_widget, String widgetName) {
        GroupValueIndex calValueGetter = sessionInfo.createFilterGvi(createColumnKeys(dims), key.createKey());
        if (base_widget != null) {
            GroupValueIndex filIndex = base_widget.createFilterIndexForDimension(key, widgetName, base_widget.getBase_widget());
            if (calValueGetter == null) {
                calValueGetter = filIndex;
            } else {
                calValueGetter = calValueGetter.AND(filIndex);
            }
        }
        if (drill_widget != null) {
            GroupValueIndex filIndex = drill_widget.createDrillFilterIndex4Dimension(key, widgetName);
            if (calValueGetter == null) {
                calValueGetter = filIndex;
            } else {
                calValueGetter = calValueGetter.AND(filIndex);
            }
        }
        return calValueGetter;
    }

    /**
     * Returns null for no dimensions or no target; otherwise each dimension's key is made through
     * the target, so it relates to the target's table.
     */
    private ColumnKey[] createColumnKeys(BIDimension[] dims, BIDimensionTarget tar) {
        if (dims == null || dims.length == 0) {
            return null;
        }
        if (tar == null) {
            return null;
        }
        ColumnKey[] rtn = new ColumnKey[dims.length];
        for (int i = 0, len = dims.length; i < len; i++) {
            rtn[i] = tar.createColumnKey(dims[i]);
        }
        return rtn;
    }

    /**
     * Returns null for no dimensions; otherwise each key is made with a null target, giving the
     * dimension's own column.
     */
    private ColumnKey[] createColumnKeys(BIDimension[] dims) {
        if (dims == null || dims.length == 0) {
            return null;
        }
        ColumnKey[] rtn = new ColumnKey[dims.length];
        for (int i = 0, len = dims.length; i < len; i++) {
            rtn[i] = dims[i].createColumnKey(null);
        }
        return rtn;
    }

    /**
     * Releases both providers' caches and wakes every parked waitOn caller. The status is not
     * changed, so woken callers return even if it is not 2.
     */
    @Override
    public void releaseAll() {
        releaseAllCaches();
        notifyWaiters();
     }
}
