/*
 * Keeps one column-side and one row-side NodeExpander array, indexed by region, and pairs them
 * into a CrossExpander for a given row and column region.
 */
package com.fr.bi.cube.engine.result;

/**
 * 复杂表各区域的展开状态。
 */
public class ComplexExpander {

	private NodeExpander[] xExpanders;
	private NodeExpander[] yExpanders;

	public ComplexExpander(NodeExpander[] xExpanders, NodeExpander[] yExpanders) {
		this.xExpanders = xExpanders;
		this.yExpanders = yExpanders;
	}

	public NodeExpander getXExpander(int region) {
		return get(xExpanders, region);
	}

	public NodeExpander getYExpander(int region) {
		return get(yExpanders, region);
	}

	private static NodeExpander get(NodeExpander[] expanders, int region) {
		// A null array or out-of-range region gives null, which HorGroupExecutor treats as a
		// collapsed node.
		return expanders != null && region >= 0 && region < expanders.length ? expanders[region] : null;
	}

	public CrossExpander createCrossNode(int rowRegion, int colRegion) {
		return new CrossExpander(getXExpander(colRegion), getYExpander(rowRegion));
	}
}
