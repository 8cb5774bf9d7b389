/*
 * A result-tree node that may hold a root, used as a page of a paged root or as a query root; any
 * summary value it lacks is read from that root. addBaseSummaryData gathers the root, if it lacks
 * the key, and every visible node lacking it, creates one calculator per node against the key's
 * cube table, runs them through CubeEngineUtils and waits for each. calculatedKeys records
 * finished keys, so a later fully expanded request for the same key returns at once.
 */
package com.fr.bi.cube.engine.result;

import com.fr.base.FRContext;
import com.fr.bi.cube.engine.calculator.key.BITargetKey;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.util.CubeEngineUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * 根节点的一页第一层分组，或一次查询返回的根；总计算在根节点上，取不到的汇总值取根节点的。
 */
public class RootNodeChild extends Node {

	private volatile Node root;
	private volatile boolean calculated = false;
	private Set<BITargetKey> calculatedKeys = ConcurrentHashMap.<BITargetKey>newKeySet();

	public RootNodeChild(Node root, Object data, GroupValueIndex index) {
		// This constructor leaves the key null, takes the index given and copies the root's
		// getter.
		super(null, data);
		this.root = root;
		setIndex(index);
		if (root != null) {
			setGetter(root.getCKGVIgetter());
		}
	}

	protected RootNodeChild(ColumnKey key, Object data) {
		super(key, data);
	}

	void setRoot(Node root) {
		// Only the first root sticks; later calls are ignored.
		if (this.root == null) {
			this.root = root;
		}
	}

	@Override
	public Number getSumaryValue(Object key) {
		Number v = super.getSumaryValue(key);
		// The node's own value wins; only a missing one is read from the root.
		if (v == null && root != null) {
			return root.getSumaryValue(key);
		}
		return v;
	}

	public boolean isCalculated() {
		return calculated;
	}

	public void finishCalculate() {
		calculated = true;
	}

	public void addCalculatedKeys(BITargetKey key) {
		calculatedKeys.add(key);
	}

	/**
	 * 页里展开的节点上还没有key的值的，补算出来
	 */
	public void addBaseSummaryData(BITargetKey key, NodeExpander ex) {
		// Skipped only for a finished key under ALL_EXPANDER; any other expander rescans, since
		// nodes collapsed before may now be visible.
		if (calculatedKeys.contains(key) && ex == NodeExpander.ALL_EXPANDER) {
			return;
		}
		List<Node> nodes = new ArrayList<Node>();
		if (root != null && root.getSumaryValue(key) == null) {
			nodes.add(root);
		}
		for (Node n : getChilds()) {
			// First-level nodes are visible when ex is not null; a null ex adds none.
			collectNodes(n, key, ex, ex == null ? null : ex.getChildExpanderByName(n.getShowValue()), nodes);
		}
		if (!nodes.isEmpty()) {
			// The key's filter index is computed before the calculators are built from it.
			key.calculateFilterIndex();
			CubeTable table = CubeIndexManager.getInstance().getTableIndex(key);
			List calculators = new ArrayList();
			for (Node n : nodes) {
				calculators.add(key.createSumaryCalculator(table, n));
			}
			try {
				// Each future is awaited in turn; a failed calculation is rethrown unchecked.
				for (Object f : CubeEngineUtils.invokeAllCubeTasks(calculators)) {
					((Future) f).get();
				}
			} catch (InterruptedException e) {
				FRContext.getLogger().error(e.getMessage(), e);
				Thread.currentThread().interrupt();
				// On interrupt the key is not recorded, so a later call computes it again.
				return;
			} catch (ExecutionException e) {
				throw new RuntimeException(e);
			}
		}
		calculatedKeys.add(key);
	}

	private static void collectNodes(Node n, BITargetKey key, NodeExpander parent, NodeExpander own, List<Node> nodes) {
		if (parent == null) {
			return;
		}
		if (n.getSumaryValue(key) == null) {
			nodes.add(n);
		}
		for (Node c : n.getChilds()) {
			// A node's own expander governs its children; a collapsed node (own null) is itself
			// collected but its children are not.
			collectNodes(c, key, own, own == null ? null : own.getChildExpanderByName(c.getShowValue()), nodes);
		}
	}
}
