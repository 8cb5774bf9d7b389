/*
 * Each constructor starts a background thread that builds a complete, unpaged result, and pages
 * are cut from that result on request. The first constructor queries a node tree, filters it by
 * row dimensions and then by target filters, sorts it and optionally summarises it. The second
 * builds one cross root per column dimension array through the same steps. The third loads a
 * dimension-only root. Each thread sets node or crossRoots and count, then sets isFinished in a
 * finally block, so callers poll isFinished before reading pages or the row count.
 */
package com.fr.bi.cube.engine.store;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.result.BIComplexExecutData;
import com.fr.bi.cube.engine.result.ComplexExpander;
import com.fr.bi.cube.engine.result.CrossExpander;
import com.fr.bi.cube.engine.result.DiskBaseRootNode;
import com.fr.bi.cube.engine.result.NewCrossRoot;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.result.NodeExpander;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.report.widget.BISumaryWidget;
import com.fr.bi.report.widget.BITargetBind;
import com.fr.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class StaticComplexProvider implements PageProvider {
	/**
	 * Result tree from the first or third constructor; it stays null until the background thread
	 * assigns it.
	 */
	Node node;
	/**
	 * One cross root per column dimension array, set only by the second constructor.
	 */
	NewCrossRoot[] crossRoots;

	/**
	 * Child count of the final node, or of the first cross root's left tree; 0 until the build
	 * finishes.
	 */
	int count;
	int page = 0;
	/**
	 * Volatile, so the write made on the building thread is visible to pollers. node, crossRoots
	 * and count are written before it, so a reader that sees true also sees them. It also turns
	 * true when building throws, and then those fields may still be unset.
	 */
	volatile boolean isFinished = false;

	public StaticComplexProvider(final BISumaryWidget widget, final NodeExpander nodeExpander, final BISumaryTarget[] usedTarget, final BISumaryTarget[] allSumTarget, final TargetGettingKey[] keys,
			final BIDimension[] rowDimension, final BIDimension[] colDimension, final BITargetBind bind, final BITargetBind drill, final String sessionID) {
		new Thread(){
			@Override
			public void run() {
				try {
				// Maps each summary target's name to a key for reading that target; the map is
				// passed to every filter and sort step below.
				Map<String, TargetGettingKey> oppositeMap = new HashMap<String, TargetGettingKey>();
				int targetLen = allSumTarget.length;
				for (int i = 0; i < targetLen; i++) {
					BISumaryTarget oppositeTarget = allSumTarget[i];
					oppositeMap.put(oppositeTarget.getName(), new TargetGettingKey(oppositeTarget.createSumaryKey(),
							oppositeTarget.getName()));
				}
				Node root = CubeIndexManager.getInstance().queryNodeAndSetPages(widget.getWidgetName(), usedTarget, rowDimension, colDimension, allSumTarget, -1, bind, drill, sessionID, nodeExpander, false);
				// Each filter or sort step returns a new root and may return null. A null is
				// replaced by an empty Node so that the next step always has a receiver.
				root = root.createResultFilterNode(rowDimension, oppositeMap);
				if (root == null) {
					root = new Node(null, null);
				}
				root = root.createResultFilterNode(widget.getTargetFilterMap(), oppositeMap);
				if (root == null) {
					root = new Node(null, null);
				}
				// A widget-level target sort takes precedence over ordering by the row dimensions.
				if (widget.useTargetSort()) {
					root = root.createSortedNode(widget.getTargetSort(), oppositeMap);
				} else {
					root = root.createSortedNode(rowDimension, oppositeMap);
				}
				if (root == null) {
					root = new Node(null, null);
				}

				if (widget.needSumary()) {
					root = root.sumary(keys);
				}
				node = root;
				count = node.getChildLength();
				} finally {
					isFinished = true;
				}
			};
		}.start();

	}

	public StaticComplexProvider(final BISumaryWidget widget, final BIDimension[] rowDimension, final BIComplexExecutData columnData,
			final BISumaryTarget[] usedTarget, final BISumaryTarget[] allSumTarget, final TargetGettingKey[] keys, final Map<String, TargetGettingKey> oppositeMap,
			final String sessionID, final BITargetBind bind, final BITargetBind drill, final ComplexExpander expander, final int sIndex) {
		new Thread(){
			@Override
			public void run() {
				try {
				// count is taken from the first root's left tree, so at least one column dimension
				// array is expected.
				NewCrossRoot[] roots = new NewCrossRoot[columnData.getDimensionArrayLength()];
				for (int i = 0, len = roots.length; i < len; i++) {
					BIDimension[] cloumnDimensions = columnData.getDimensionArray(i);
					// When a summary is needed, every cross node is expanded. Otherwise the
					// expander supplies the expansion for sIndex and column array i.
					CrossExpander crossExpander = widget.needSumary() ? CrossExpander.ALL_EXPANDER : expander.createCrossNode(sIndex, i);
					NewCrossRoot root = CubeIndexManager.getInstance().queryCrossRoot(usedTarget, rowDimension, cloumnDimensions, allSumTarget, -1, bind, drill, sessionID, crossExpander, new StaticPageProvider(0));
					root = root.createResultFilterNodeWithTopValue(rowDimension, cloumnDimensions, oppositeMap);
					root = root.createResultFilterNodeWithTopValue(widget.getTargetFilterMap(), oppositeMap);
					if (widget.useTargetSort()) {
						root = root.createSortedNode(widget.getTargetSort(), oppositeMap);
					} else {
						root = root.createSortedNode(rowDimension, cloumnDimensions, oppositeMap);
					}

					if (widget.needSumary()) {
						// Called for its effect on root; no new root is assigned, unlike sumary in
						// the first constructor.
						root.dosumary(keys);
					}
					roots[i] = root;
				}
				crossRoots = roots;
				count = crossRoots[0].getLeft().getChildLength();
				} finally {
					isFinished = true;
				}
			};
		}.start();

	}

	@Override
	public int getPage() {
		return page;
	}

	public StaticComplexProvider(final BISumaryWidget widget, final BIDimension[] rowDimension, final BIDesignSessionIDInfo e, final String sessionID,
			final BITargetBind complexTargetBind, final BITargetBind targetBind) {
		new Thread(){
			@Override
			public void run() {
				try {
				// Takes the root from the first cursor of a dimension page provider, expands it
				// with getNewNodeByPage(-1), then filters it by row dimensions with no target map.
				DiskBaseRootNode root = CubeIndexManager.createDimensionPageProvider(rowDimension, sessionID, e, complexTargetBind, targetBind).getFirst().getRootNode();
				node = root.getNewNodeByPage(-1);
				node = node.createResultFilterNode(rowDimension, null);
				count = node.getChildLength();
				} finally {
					isFinished = true;
				}
			};
		}.start();
	}

	/**
	 * Needs the node from the first or third constructor. With pageSize 0, pageCount is passed
	 * through unchanged. Otherwise pageCount is 1-based, so pageCount 3 with pageSize 20 asks the
	 * node for index 2.
	 */
	public Node getPageNode(int pageCount, int pageSize) {
		if (pageSize == 0) {
			return node.createPageNode(pageCount);
		}
		return node.createPageNode(pageCount - 1, pageSize);
	}

	public Node getPageNode(int pageCount) {
		return node.createPageNode(pageCount);
	}

	/**
	 * Needs the second constructor; it cuts the same page from every cross root.
	 */
	public NewCrossRoot[] getCrossRoots(int pageCount) {
		NewCrossRoot[] result = new NewCrossRoot[crossRoots.length];
		for (int i = 0; i < crossRoots.length; i++) {
			result[i] = crossRoots[i].createPageNode(pageCount);
		}
		return result;
	}

	public NewCrossRoot[] getCrossRoots(int pageCount, int pageSize) {
		NewCrossRoot[] result = new NewCrossRoot[crossRoots.length];
		for (int i = 0; i < crossRoots.length; i++) {
			result[i] = crossRoots[i].createPageNode(pageCount, pageSize);
			// Same paging rule as getPageNode: with pageSize 0 the one-argument call is used, and
			// otherwise the 1-based pageCount becomes index pageCount - 1.
			if(pageSize == 0){
				result[i] = crossRoots[i].createPageNode(pageCount);
			}else{
				result[i] = crossRoots[i].createPageNode(pageCount - 1, pageSize);
			}
		}
		return result;
	}

	@Override
	public JSONObject createJSON() throws Exception {
		return null;
	}

	@Override
	public boolean isFinished() {
		return isFinished;
	}

	@Override
	public CubeEngineUtils.PageCursor get(GroupKey groupKey) {
		return null;
	}

	@Override
	public CubeEngineUtils.PageCursor getFirst() {
		return null;
	}

	@Override
	public int getRowCount() {
		return count;
	}
}
