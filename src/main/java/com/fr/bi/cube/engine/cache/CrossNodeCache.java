/*
 * Runs the build and summary calculation of a cross table (a top header crossed with a left
 * header) on a worker thread, and caches one root per table index along with the target keys
 * already calculated on it. calculate starts a CrossCalcThread, waits for it to finish, rethrows
 * any error it captured, and only then records the root and key. The thread builds the cross-node
 * grid only when no root is cached for that index yet. It then walks the left header and each
 * cross node's top children, queues a summary calculator for every node still lacking a value, and
 * runs them through CubeEngineUtils.invokeAllCubeTasks. getRoot returns the cached root, or null.
 */
package com.fr.bi.cube.engine.cache;

import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.calculator.key.BITargetKey;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.result.CrossExpander;
import com.fr.bi.cube.engine.result.CrossHeader;
import com.fr.bi.cube.engine.result.CrossNode;
import com.fr.bi.cube.engine.result.CrossNode4Calculate;
import com.fr.bi.cube.engine.result.NewCrossRoot;
import com.fr.bi.cube.engine.result.NodeExpander;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public class CrossNodeCache {

    /**
     * Keyed by table index; each entry keeps the root stored on the first calculation with a
     * non-null key, so later calls for that index do not replace it.
     */
    private Map<Integer, CrossRootEntry> rootsByIndex;

    public CrossNodeCache() {
        this.rootsByIndex = new ConcurrentHashMap<Integer, CrossRootEntry>(2);
    }

    /**
     * Blocks the caller until the worker thread ends; if the caller is interrupted, the interrupt
     * flag is restored and it returns without caching anything.
     */
    public void calculate(int tableIndex, NewCrossRoot root, BITargetKey targetKey, CrossExpander exander) {
        CrossCalcThread thread = new CrossCalcThread();
        thread.key = targetKey;
        thread.root = root;
        // Read before the thread starts, so a cached root makes the thread skip rebuilding the
        // header and node structure and only add summaries.
        thread.exists = rootsByIndex.get(tableIndex) != null;
        thread.expander = exander;
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        // error holds the first failure seen while waiting on the calculator futures; it is
        // wrapped so callers see an unchecked exception.
        if (thread.error != null) {
            throw new RuntimeException(thread.error);
        }
        // A null key caches nothing, so the next call for the same index builds the structure
        // again.
        if (targetKey != null) {
            if (rootsByIndex.get(tableIndex) == null) {
                CrossRootEntry entry = new CrossRootEntry(root);
                entry.calculatedKeys.put(targetKey, 0);
                this.rootsByIndex.put(tableIndex, entry);
            } else {
                // The value 0 carries no meaning; the map is used as a set of calculated keys.
                rootsByIndex.get(tableIndex).calculatedKeys.put(targetKey, 0);
            }
        }
    }

    public NewCrossRoot getRoot(int tableIndex) {
        return rootsByIndex.get(tableIndex) == null ? null : rootsByIndex.get(tableIndex).root;
    }

    /**
     * Worker used by calculate; its fields are set before start() and error is read after join(),
     * so no extra locking is needed.
     */
    private class CrossCalcThread extends Thread {

        private BITargetKey key;

        private NewCrossRoot root;

        private CrossExpander expander;

        private boolean exists;

        private Exception error;

        @Override
        public void run() {
            // Both branches attach one root cross node to both headers, expand it from the top
            // side and then from the left side, and link the left relations; the key decides
            // whether the calculate-capable node type is used.
            if (!exists) {
                if (key != null) {
                    CrossNode4Calculate c = new CrossNode4Calculate(getTopHeader(), getLeftHeader());
                    getLeftHeader().setValue(c);
                    getTopHeader().setValue(c);
                    getTopHeader().dealWithChildTop4Calculate(getLeftHeader(), c);
                    getLeftHeader().dealWithChildLeft4Calculate(getTopHeader(), c);
                    getLeftHeader().buildLeftRelation(getTopHeader());
                } else {
                    CrossNode c = new CrossNode(getTopHeader(), getLeftHeader());
                    getLeftHeader().setValue(c);
                    getTopHeader().setValue(c);
                    getTopHeader().dealWithChildTop(getLeftHeader(), c);
                    getLeftHeader().dealWithChildLeft(getTopHeader(), c);
                    getLeftHeader().buildLeftRelation(getTopHeader());
                }
            }
            List calculators = new ArrayList();
            //有分析数据,则开始计算
            if (key == null) {
                return;
            }
            key.calculateFilterIndex();
            CubeTable cubeTableSource = CubeIndexManager.getInstance().getTableIndex(key);
            // The Y expander is passed twice, as the gate for the left root header and as the
            // source of its children's expanders; the X expander gates each row's cross nodes.
            calculateHeader(getLeftHeader(), calculators, cubeTableSource, expander.getYExpander(), expander.getYExpander(), expander.getXExpander());
            try {
                // Futures are awaited in order, and the first failing get ends the loop with that
                // exception stored for calculate to rethrow.
                for (Object f : CubeEngineUtils.invokeAllCubeTasks(calculators)) {
                    ((Future) f).get();
                }
            } catch (Exception e) {
                error = e;
                e.printStackTrace();
            }
        }

        /**
         * parent decides whether this header is visited at all, and ccess supplies each child's
         * expander, looked up by the child's show value; a missing (null) expander prunes that
         * whole branch.
         */
        private void calculateHeader(CrossHeader header, List calculators, CubeTable cubeTableSource, NodeExpander parent, NodeExpander ccess, NodeExpander xParent) {
            if (parent == null) {
                return;
            }
            // xParent is both gate and child source here, so every row's first cross node starts
            // from the full X expander.
            calculateCrossNode(header.getValue(), calculators, cubeTableSource, xParent, xParent);
            for (int i = 0; i < header.getChildLength(); i++) {
                calculateHeader((CrossHeader) header.getChild(i), calculators, cubeTableSource, ccess, ccess == null ? null : ccess.getChildExpanderByName(header.getChild(i).getShowValue()), xParent);
            }
        }

        /**
         * A calculator is queued only for nodes with no summary for this key yet, so a repeated
         * call for the same key only adds work for newly expanded nodes.
         */
        private void calculateCrossNode(CrossNode value, List calculators, CubeTable cubeTableSource, NodeExpander parent, NodeExpander ccess) {
            if (parent == null) {
                return;
            }
            if (value.getSumaryValue(key) == null) {
                calculators.add(key.createSumaryCalculator(cubeTableSource, value));
            }
            for (int i = 0; i < value.getTopChildLength(); i++) {
                CrossNode child = value.getTopChild(i);
                calculateCrossNode(child, calculators, cubeTableSource, ccess, ccess == null ? null : ccess.getChildExpanderByName(value.getTopChild(i).getHead().getShowValue()));
            }
        }

        private CrossHeader getLeftHeader() {
            return root.getLeft();
        }

        private CrossHeader getTopHeader() {
            return root.getTop();
        }
    }

    /**
     * Per-index cache entry pairing the stored root with its calculated target keys.
     */
    private class CrossRootEntry {

        private NewCrossRoot root;

        private Map<BITargetKey, Integer> calculatedKeys;

        private CrossRootEntry(NewCrossRoot root) {
            this.root = root;
            this.calculatedKeys = new ConcurrentHashMap<BITargetKey, Integer>(2);
        }
    }
}
