/*
 * Builds a paged, lazily calculated group tree for one table over an ordered list of dimension
 * columns, and computes target-key summaries on it. The constructor creates a DiskBaseRootNode and
 * starts a background thread that splits the first column's groups into pages of 20. queryNodes
 * with rowTotal -1 waits for that paging to finish; with a bounded rowTotal it goes through
 * fillChildren. For each requested page not yet calculated, a NodeCalcThread recursively groups
 * the deeper columns under each node and collects summary calculators, and the page's children are
 * then copied into the RootNodeChild returned to the caller. parentColumnIndexes, computed once,
 * lets a column be grouped through its relation to an earlier string column.
 */
package com.fr.bi.cube.engine.cache;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.base.NeedRelease;
import com.fr.bi.cube.engine.calculator.key.BITargetKey;
import com.fr.bi.cube.engine.exception.TooManySumarysException;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.ColumnkeyGVIGetter;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.LargeGroupValueIndex;
import com.fr.bi.cube.engine.index.collection.CubeCollectionGetter;
import com.fr.bi.cube.engine.report.detail.ConnectionRowGetter;
import com.fr.bi.cube.engine.report.detail.DetailExecutor;
import com.fr.bi.cube.engine.result.DiskBaseRootNode;
import com.fr.bi.cube.engine.result.DiskBaseRootNodeChild;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.result.NodeExpander;
import com.fr.bi.cube.engine.result.RootNodeChild;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.store.GroupManager;
import com.fr.bi.cube.engine.store.NumberColumnKey;
import com.fr.bi.cube.engine.store.StringColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.general.ComparatorUtils;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class NodeTreeBuilder implements NeedRelease {

    /**
     * Number of dimension columns, which is the depth of the tree below the root.
     */
    private int columnCount;
    private BITableKey tableKey;
    private ColumnKey[] columnKeys;
    /**
     * For column i, the first earlier column that is a StringColumnKey without its own grouping
     * and whose relation path is a suffix of column i's path; -1 when there is none, which is
     * always the case for column 0.
     */
    private int[] parentColumnIndexes;
    /**
     * Shared with the paging and calculation threads, and also used as the monitor that queryNodes
     * waits on for paging.
     */
    private volatile DiskBaseRootNode rootNode;
    /**
     * Records each target key for which a page calculation was started; the value 0 is unused.
     */
    private Map<BITargetKey, Integer> calculatedKeys = new ConcurrentHashMap<BITargetKey, Integer>(2);

    public NodeTreeBuilder(BITableKey tableKey, ColumnKey[] columnKeys, ColumnkeyGVIGetter ckgvigetter) {
        this.tableKey = tableKey;
        this.columnKeys = columnKeys;
        this.columnCount = columnKeys.length;
        // Must run before the paging thread starts, because NodeCalcThread reads
        // parentColumnIndexes.
        initParentColumnIndexes();
        this.rootNode = new DiskBaseRootNode(null, null);
        this.rootNode.setIndex(ckgvigetter.getShowValue());
        this.rootNode.setGetter(ckgvigetter);
        RootInitThread thread = new RootInitThread();
        //在后台线程中构建第一层分页
        thread.start();
    }

    /**
     * Example: for columns [A (string, no self group), B] where B's relation list ends with A's
     * list, the result is [-1, 0].
     */
    private void initParentColumnIndexes() {
        parentColumnIndexes = new int[columnKeys.length];
        Arrays.fill(parentColumnIndexes, -1);
        for (int i = 1; i < columnKeys.length; i++) {
            BITableRelation[] relations = columnKeys[i].getRelationList(tableKey);
            for (int j = 0; j < i; j++) {
                BITableRelation[] prerelations = columnKeys[j].getRelationList(tableKey);
                if (matchRelations(prerelations, relations) && columnKeys[j] instanceof StringColumnKey && !columnKeys[j].hasSelfGroup()) {
                    parentColumnIndexes[i] = j;
                    break;
                }
            }
        }
    }

    /**
     * True when the first array is a suffix of the second, compared from the end; for example [r2]
     * against [r1, r2] compares r2 with r2 and matches. A longer first array fails, and an empty
     * first array always matches.
     */
    private boolean matchRelations(BITableRelation[] relations, BITableRelation[] relations1) {
        if (relations.length > relations1.length) {
            return false;
        }
        int len0 = relations.length, len1 = relations1.length;
        for (int i = 1; i < len0 + 1; i++) {
            if (!ComparatorUtils.equals(relations1[(len1 - i)], relations[(len0 - i)])) {
                return false;
            }
        }
        return true;
    }

    /**
     * A node counts as empty only when both the filtered group index and the node's calculation
     * index are null or all-empty.
     */
    private boolean isEmptyNode(GroupValueIndex gvi, Node node) {
        if ((gvi == null || gvi.isAllEmpty()) && (node.getIndex4Cal() == null || node.getIndex4Cal().isAllEmpty())) {
            return true;
        }
        return false;
    }

    /**
     * Same test as isEmptyNode, but it never holds for number columns, so numeric groups are kept
     * even when they match no rows.
     */
    private boolean isEmptyStringGroup(int k, GroupValueIndex gvi, Node n) {
        if (!(columnKeys[k] instanceof NumberColumnKey) && (gvi == null || gvi.isAllEmpty())
                && (n.getIndex4Cal() == null || n.getIndex4Cal().isAllEmpty())) {
            return true;
        }
        return false;
    }

    public DiskBaseRootNode getRootNode(final BITargetKey targetKey) {
        return rootNode;
    }

    public Node queryNode(BITargetKey key) {
        return queryNodes(0, -1, key, null);
    }

    /**
     * start is a zero-based row offset over pages of 20 rows; rowTotal -1 means every page from
     * start to the end. A target key for another table throws UnsupportedOperationException.
     */
    public Node queryNodes(int start, int rowTotal, BITargetKey targetKey, final NodeExpander expander) {
        if (!targetKey.createKey().tableEquals(tableKey)) throw new UnsupportedOperationException();
        NodeExpander sumExpander = null == expander ? NodeExpander.ALL_EXPANDER : expander;
        RootNodeChild curRoot = new RootNodeChild(rootNode, rootNode.getData(), rootNode.getIndex());
        curRoot.setParent(rootNode);
        //无限翻页
        if (rowTotal==-1){
            // Double-checked wait on the rootNode monitor until paging reports finished; an
            // interrupt is printed and the loop checks again.
            while (!rootNode.isFinishPageCalculated()) {
                synchronized (rootNode) {
                    if (!rootNode.isFinishPageCalculated()) {
                        try {
                            rootNode.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            }
            //把需要的页给取出来
            int startPageCount = start / 20 + 1, pageCount = rootNode.getPageCount() + 1;
            for (int p = startPageCount; p < pageCount; p++) {
                RootNodeChild rchild = rootNode.getNodeByPage(p);
                // Locking the page makes concurrent queries for the same page wait, so only one of
                // them starts a NodeCalcThread for it.
                synchronized (rchild) {
                    if (!rchild.isCalculated()) {
                        NodeCalcThread thread = new NodeCalcThread(rchild);
                        thread.targetKey = targetKey;
                        thread.expander = sumExpander;
                        // The key is recorded before the thread starts, so it is recorded even if
                        // the calculation later fails.
                        calculatedKeys.put(targetKey, 0);
                        thread.start();
                        synchronized (thread) {
                            try {
                                thread.join();
                            } catch (InterruptedException e) {
                                FRContext.getLogger().error(e.getMessage(), e);
                            }
                        }
                        if (thread.error != null) {
                            throw new RuntimeException(thread.error);
                        }
                        rchild.addCalculatedKeys(targetKey);
                        if (null == rootNode) {
                            throw new TooManySumarysException();
                        }
                    }
                    // Runs for every requested page, whether it was calculated just now or by an
                    // earlier query.
                    rchild.addBaseSummaryData(targetKey, sumExpander);
                }
                //依次装入
                int sindex = p == startPageCount ? start % 20 : 0;
                for (int i = sindex, len = rchild.getChildLength(); i < len; i++) {
                    curRoot.addChild(rchild.getChild(i));
                }
            }
            return curRoot;
        }
        // A bounded request pages directly, without waiting for background paging to finish.
        fillChildren(curRoot, start, rowTotal, targetKey, sumExpander);
        return curRoot;
    }

    @Override
    public void release() {
        rootNode.release();
    }

    //获取rootNode的子节点
    private class RootInitThread extends Thread {
        @Override
        public void run() {
            // Swallows TooManySumarysException silently and logs any other exception, so
            // construction never fails because of paging.
            try {
                // With no columns there is a single page holding one child over the root's data
                // and index, and paging is marked finished at once.
                if (columnKeys.length == 0) {
                    DiskBaseRootNodeChild node = new DiskBaseRootNodeChild(rootNode, rootNode.getData(), rootNode.getIndex());
                    rootNode.addNode(node);
                    rootNode.finishPageCalculate();

                } else {
                    // Paging runs on a further thread so this one returns immediately;
                    // finishPageCalculate is reached both from buildDiskPages' finally block and
                    // after it returns.
                    Thread childPageCalculate = new Thread() {
                        @Override
                        public void run() {
                            buildDiskPages();
                            rootNode.finishPageCalculate();
                        }
                    };
                    childPageCalculate.start();
                }
            } catch (TooManySumarysException e) {
            } catch (Exception e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
        }

        /**
         * Groups the first column into nodes: each group's index is ANDed with the root index,
         * empty string groups are dropped, and the survivors are packed 20 per page.
         */
        private void buildDiskPages() {
            try {
                final GroupValueIndex gvi = rootNode.getIndex();
                boolean usepre = rootNode.isUsePeriodFilter(columnKeys[0]);

                // If the root itself matches nothing, one page with a single empty-value node is
                // emitted instead of groups.
                if (isEmptyNode(gvi, rootNode)) {
                    DiskBaseRootNodeChild emptyNode = new DiskBaseRootNodeChild(columnKeys[0], columnKeys[0].createEmptyValue());
                    rootNode.addNode(emptyNode);
                    return;
                }
                Object preValue = null;
                final Iterator<Map.Entry<Object, GroupValueIndex>> ite = columnKeys[0].createValueMapIterator(tableKey);
                if (ite == null) {
                    DiskBaseRootNodeChild emptyNode = new DiskBaseRootNodeChild(columnKeys[0], columnKeys[0].createEmptyValue());
                    rootNode.addNode(emptyNode);
                    return;
                }
                // pren survives across page boundaries, so sibling links run through all pages,
                // not only within one page.
                Node pren = null;
                DiskBaseRootNodeChild child = new DiskBaseRootNodeChild(null, null);

                while (ite.hasNext()) {
                    Map.Entry<Object, GroupValueIndex> ent = ite.next();
                    Object key = ent.getKey();
                    final GroupValueIndex nextInd = ent.getValue();
                    // If either index is null, idx is null, and a string group is then kept only
                    // when its calculation index is non-empty.
                    GroupValueIndex idx = gvi != null && nextInd != null ? gvi.AND(nextInd) : null;
                    Node n = new Node(columnKeys[0], key);
                    n.setIndex(idx);
                    // Under a period filter the root getter is shared unchanged; otherwise it is
                    // narrowed to this group by AND.
                    n.setGetter(usepre ? rootNode.getCKGVIgetter() : rootNode.getCKGVIgetter().AND(nextInd));
                    if (isEmptyStringGroup(0, idx, n)) {
                        continue;
                    }
                    child.addChild(n);
                    // Pages hold exactly 20 nodes; for example 45 surviving groups give pages of
                    // 20, 20 and 5.
                    if (child.getChilds().size() == 20) {
                        rootNode.addNode(child);
                        child = new DiskBaseRootNodeChild(null, null);
                    }
                    if (pren != null) {
                        CubeEngineUtils.linkNodeSiblings(pren, n);
                    }
                    pren = n;
                }
                if (child.getChilds().size() != 0) {
                    rootNode.addNode(child);
                }
                // When every group was filtered out, one empty-value page still exists, so page 1
                // can always be fetched.
                if (rootNode.getPageCount() == 0) {
                    DiskBaseRootNodeChild emptyNode = new DiskBaseRootNodeChild(columnKeys[0], columnKeys[0].createEmptyValue());
                    rootNode.addNode(emptyNode);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            } finally {
                // Marks paging finished even after a failure or an early return, so callers
                // waiting on rootNode are not left waiting on the flag.
                rootNode.finishPageCalculate();
            }
        }
    }

    /**
     * Calculates one page: builds the subtrees below that page's first-column nodes and runs the
     * summary calculators for its target key.
     */
    private class NodeCalcThread extends Thread {

        private volatile RootNodeChild pageNode;

        private volatile BITargetKey targetKey;

        private volatile NodeExpander expander;

        /**
         * Handoff slot set just before calculateByConnection or calculateByRelation is called;
         * both copy it into a local first, because the recursion they start overwrites it.
         */
        private NodeExpander nodeExpander;

        private volatile Exception error;

        private NodeCalcThread(RootNodeChild c) {
            pageNode = c;
        }

        /**
         * 结果结构为树结构，每一层先筛选再分组
         *
         * @param index           计算的index
         * @param currentNode     当前结点
         * @param calculators     计算汇总程序的计算器
         * @param cubeTableSource 分析数据源
         */
        private void calculateNode(int index, Node currentNode, List calculators, CubeTable cubeTableSource,
                                   NodeExpander parent, NodeExpander ccess) {
            //节点展开时加入汇总计算器
            if (null != targetKey && null != parent) {
                // A calculator is added only for nodes reached under a non-null expander, but the
                // child structure below collapsed nodes is still built.
                calculators.add(targetKey.createSumaryCalculator(cubeTableSource, currentNode));
            }
            //若已到维度末端，返回
            if (columnCount == index) {
                return;
            }

            GroupValueIndex gvi = currentNode.getIndex();
            //若为空，直接返回
            if (isEmptyNode(gvi, currentNode)) {
                return;
            }
            // Walks up index - parentIndex - 1 levels from currentNode, which sits at column index
            // - 1. Example: index 3 with parentIndex 1 goes up one level, to the column-1
            // ancestor.
            int parentIndex = parentColumnIndexes[index];
            Node parentNode = currentNode;
            int len = index - parentIndex - 1;
            while (len > 0) {
                parentNode = parentNode.getParent();
                len--;
            }
            // Relation-based grouping is used only when a parent column exists, this column has no
            // self group, and the parent value's base-table value count is below 256.
            if (parentIndex == -1 || columnKeys[index].hasSelfGroup() || columnKeys[parentIndex].getBaseTableValueCount(parentNode.getData()) >= 0x100) {
                // Direct grouping from connected rows is chosen for super-large columns or when
                // fewer than 1024 rows are set in gvi, unless the column has its own grouping.
                if (shouldUseDirectGroup(index, gvi)) {
                    nodeExpander = ccess;
                    calculateByConnection(index, gvi, currentNode, calculators, cubeTableSource);
                } else {
                    Iterator<Map.Entry<Object, GroupValueIndex>> ite = columnKeys[index].createValueMapIterator(targetKey.createKey());
                    if (ite == null) {
                        return;
                    }
                    Node pren = null;
                    while (ite.hasNext()) {
                        Map.Entry<Object, GroupValueIndex> ent = ite.next();
                        // When getUsedMemoryMB returns less than 64, all index caches and the
                        // group manager are released before the group is handled.
                        if (CubeEngineUtils.getUsedMemoryMB() < 0x40) {
                            CubeIndexManager.getInstance().releaseAllCaches();
                            GroupManager.getGroupManager().release();
                        }
                        Object key = ent.getKey();
                        GroupValueIndex nextInd = ent.getValue();
                        boolean usepre = rootNode.isUsePeriodFilter(columnKeys[index]);
                        GroupValueIndex idx = gvi != null && nextInd != null ? gvi.AND(nextInd) : null;
                        Node n = new Node(columnKeys[index], key);
                        n.setIndex(idx);
                        n.setGetter(usepre ? currentNode.getCKGVIgetter() : currentNode.getCKGVIgetter().AND(nextInd));
                        if (isEmptyStringGroup(index, idx, n)) {
                            continue;
                        }
                        currentNode.addChild(n);
                        calculateNode(index + 1, n, calculators, cubeTableSource, ccess, ccess == null ? null
                                : ccess.getChildExpanderByName(n.getShowValue()));
                        // A non-leaf node left without children gets a chain of empty-value nodes
                        // down to the last column, so every branch reaches full depth.
                        if (index != columnCount - 1 && n.getChildLength() == 0) {
                            n.addChild(buildEmptyChain(targetKey, index + 1));
                        }
                        if (pren != null) {
                            CubeEngineUtils.linkNodeSiblings(pren, n);
                        }
                        pren = n;
                    }
                }
            } else {
                nodeExpander = ccess;
                calculateByRelation(index, parentNode, parentIndex, gvi, currentNode, calculators, cubeTableSource);
            }
        }

        /**
         * Child values are the unique values of this column connected to the parent node's value
         * through the parent column; their indexes are fetched in one batch call.
         */
        private void calculateByRelation(int index, Node parentNode, int parentColumn, GroupValueIndex gvi, Node currentNode, List calculators, CubeTable cubeTableSource) {
            NodeExpander expander = nodeExpander;
            Node pren = null;
            boolean usepre = rootNode.isUsePeriodFilter(columnKeys[index]);
            CubeCollectionGetter collection = columnKeys[index].createValueMap(targetKey.createKey());
            Object[] ks = CubeEngineUtils.getConnectedUniqueValues(tableKey, parentNode.getData(), columnKeys[parentColumn], columnKeys[index]);
            int len = ks.length;
            Object[] key = collection.createKey(len);
            for (int i = 0; i < len; i++) {
                key[i] = ks[i];
            }
            Object[] values = collection.get(key);
            Object nk;
            GroupValueIndex nextInd;
            for (int i = 0; i < len; i++) {
                nk = key[i];
                nextInd = (GroupValueIndex) values[i];
                GroupValueIndex idx = gvi != null && nextInd != null ? gvi.AND(nextInd) : null;
                Node n = new Node(columnKeys[index], nk);
                n.setIndex(idx);
                n.setGetter(usepre ? currentNode.getCKGVIgetter() : currentNode.getCKGVIgetter().AND(nextInd));
                if (isEmptyStringGroup(index, idx, n)) {
                    continue;
                }
                currentNode.addChild(n);
                calculateNode(index + 1, n, calculators, cubeTableSource, expander, expander == null ? null
                        : expander.getChildExpanderByName(n.getShowValue()));
                if (index != columnCount - 1 && n.getChildLength() == 0) {
                    n.addChild(buildEmptyChain(targetKey, index + 1));
                }
                if (pren != null) {
                    CubeEngineUtils.linkNodeSiblings(pren, n);
                }
                pren = n;
            }
        }

        /**
         * Collects the distinct non-null values of this column from the rows connected to gvi,
         * sorted by the column's comparator through the TreeSet, and then fetches their indexes in
         * one batch.
         */
        private void calculateByConnection(int index, GroupValueIndex gvi, Node currentNode, List calculators, CubeTable cubeTableSource) {
            NodeExpander expander = nodeExpander;
            boolean usepre = rootNode.isUsePeriodFilter(columnKeys[index]);
            Node pren = null;
            TreeSet<Object> set = new TreeSet<Object>(columnKeys[index].getComparator());
            ConnectionRowGetter rowGetter = new ConnectionRowGetter(DetailExecutor.creatDirectTableConnection(columnKeys[index].getRelationList(targetKey.createKey())));
            int ind = columnKeys[index].getColumnIndex(cubeTableSource);
            Object[] ks = rowGetter.getConnectedRows(columnKeys[index], gvi, ind);
            for (int i = 0; i < ks.length; i++) {
                if (ks[i] != null) {
                    set.add(ks[i]);
                }
            }
            Iterator<Object> sksite = set.iterator();
            int len = set.size();
            CubeCollectionGetter collection = columnKeys[index].createValueMap(targetKey.createKey());
            Object[] key = collection.createKey(len);
            int j = 0;
            while (sksite.hasNext()) {
                key[j++] = sksite.next();
            }
            Object[] values = collection.get(key);
            Object nk;
            GroupValueIndex nextInd;
            for (int i = 0; i < len; i++) {
                nk = key[i];
                nextInd = (GroupValueIndex) values[i];
                GroupValueIndex idx = gvi != null && nextInd != null ? gvi.AND(nextInd) : null;
                Node n = new Node(columnKeys[index], nk);
                n.setIndex(idx);
                n.setGetter(usepre ? currentNode.getCKGVIgetter() : currentNode.getCKGVIgetter().AND(nextInd));
                if (isEmptyStringGroup(index, idx, n)) {
                    continue;
                }
                currentNode.addChild(n);
                calculateNode(index + 1, n, calculators, cubeTableSource, expander, expander == null ? null
                        : expander.getChildExpanderByName(n.getShowValue()));
                if (index != columnCount - 1 && n.getChildLength() == 0) {
                    n.addChild(buildEmptyChain(targetKey, index + 1));
                }
                if (pren != null) {
                    CubeEngineUtils.linkNodeSiblings(pren, n);
                }
                pren = n;
            }
        }

        /**
         * Builds one empty-value node per column from index to the last column, each with an
         * all-empty index sized to the table's row count; for example, columnCount 4 and index 2
         * give nodes for columns 2 and 3.
         */
        private Node buildEmptyChain(BITargetKey targetKey, int index) {
            if (index == columnCount - 1) {
                Node emptyNode = new Node(columnKeys[index], columnKeys[index].createEmptyValue());
                emptyNode.setIndex(LargeGroupValueIndex.createAllEmptyIndex(CubeIndexManager.getInstance().getTableIndex(tableKey).getRowCount()));
                return emptyNode;
            } else {
                Node emptyNode = new Node(columnKeys[index], columnKeys[index].createEmptyValue());
                emptyNode.setIndex(LargeGroupValueIndex.createAllEmptyIndex(CubeIndexManager.getInstance().getTableIndex(tableKey).getRowCount()));
                emptyNode.addChild(buildEmptyChain(targetKey, index + 1));
                return emptyNode;
            }
        }

        private boolean shouldUseDirectGroup(int index, GroupValueIndex gvi) {
            return (columnKeys[index].isSupperLargeGroup(targetKey.createKey()) || gvi.get1PostionCount() < 0x400)
                    && !columnKeys[index].hasSelfGroup();
        }

        /**
         * s is the column of the children being built (1 here), since the page's own nodes belong
         * to column 0. size equals s - 1, so with one column, 0 == columnCount - 1 and no empty
         * chain is added.
         */
        private void calculateChildren(int s, Node currentNode, List calculators, CubeTable cubeTableSource, Node pageNode) {
            Node pren = null;
            for (Node n : pageNode.getChilds()) {
                calculateNode(s, n, calculators, cubeTableSource, expander, expander == null ? null : expander.getChildExpanderByName(n.getShowValue()));
                int size = s - 1;
                if (size != columnCount - 1 && n.getChildLength() == 0) {
                    n.addChild(buildEmptyChain(targetKey, s));
                }
                if (pren != null) {
                    CubeEngineUtils.linkNodeSiblings(pren, n);
                }
                pren = n;
            }
        }

        @Override
        public void run() {
            try {
                //构造树的第一步
                if (null == targetKey) {
                    return;
                }
                List calculators = new ArrayList();
                targetKey.calculateFilterIndex();
                CubeTable cubeTableSource = CubeIndexManager.getInstance().getTableIndex(targetKey);
                // The root summary is queued only on the first calculation for this key.
                if (null == rootNode.getSumaryValue(targetKey)) {
                    calculators.add(targetKey.createSumaryCalculator(cubeTableSource, rootNode));
                }
                if (columnKeys.length == 0) {
                    // With no columns, page 1 is the single page built by RootInitThread and needs
                    // only marking as done.
                    rootNode.getNodeByPage(1).finishCalculate();
                } else {
                    RootNodeChild pn = pageNode;
                    calculateChildren(1, rootNode, calculators, cubeTableSource, pn);
                    //标记该页计算完成
                    pn.finishCalculate();
                }
                try {
                    // ExecutionException is kept in error for the querying thread to rethrow; an
                    // interrupt while waiting is ignored.
                    for (Object f : CubeEngineUtils.invokeAllCubeTasks(calculators)) {
                        ((Future) f).get();
                    }
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    error = e;
                }
            } catch (TooManySumarysException e) {
            } catch (Exception e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
        }
    }

    /**
     * Covers pages start/20+1 through (start+rowTotal)/20+1 and stops once curRoot holds rowTotal
     * children. Example: start 15 with rowTotal 10 takes 5 rows from page 1 and 5 from page 2.
     */
    private void fillChildren(RootNodeChild curRoot, int start, int rowTotal, BITargetKey targetKey, final NodeExpander expander) {
        int startPageCount = start / 20 + 1, pageCount = (start + rowTotal) / 20 + 1;
        for (int p = startPageCount; p < pageCount + 1; p++) {
            RootNodeChild rchild = rootNode.getNodeByPage(p);
            synchronized (rchild) {
                if (!rchild.isCalculated()) {
                    NodeCalcThread thread = new NodeCalcThread(rchild);
                    thread.targetKey = targetKey;
                    thread.expander = expander;
                    calculatedKeys.put(targetKey, 0);
                    thread.start();
                    synchronized (thread) {
                        try {
                            thread.join();
                        } catch (InterruptedException e) {
                            FRContext.getLogger().error(e.getMessage(), e);
                        }
                    }
                    if (thread.error != null) {
                        throw new RuntimeException(thread.error);
                    }
                    rchild.addCalculatedKeys(targetKey);
                    if (null == rootNode) {
                        throw new TooManySumarysException();
                    }
                }
                rchild.addBaseSummaryData(targetKey, expander);
            }
            //依次装入
            int sindex = p == startPageCount ? start % 20 : 0;
            for (int i = sindex, len = rchild.getChildLength(); i < len; i++) {
                curRoot.addChild(rchild.getChild(i));
                // The limit counts every child now in curRoot, across all pages added so far.
                if (curRoot.getChildLength() >= rowTotal) {
                    return;
                }
            }
        }
    }
}
