/*
 * Pairs the column-side and row-side NodeExpander so cross-table code can read each axis on its
 * own.
 */
package com.fr.bi.cube.engine.result;

/**
 * 交叉表的展开状态：x对应列表头，y对应行表头。
 */
public class CrossExpander {

	/**
	 * Both axes fully expanded, as one shared instance.
	 */
	public static final CrossExpander ALL_EXPANDER = new CrossExpander(NodeExpander.ALL_EXPANDER, NodeExpander.ALL_EXPANDER);

	private NodeExpander xExpander;
	private NodeExpander yExpander;

	public CrossExpander(NodeExpander xExpander, NodeExpander yExpander) {
		this.xExpander = xExpander;
		this.yExpander = yExpander;
	}

	public NodeExpander getXExpander() {
		return xExpander;
	}

	public NodeExpander getYExpander() {
		return yExpander;
	}
}
