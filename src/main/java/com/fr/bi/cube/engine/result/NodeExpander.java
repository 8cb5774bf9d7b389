/*
 * Tells which result-tree nodes are expanded: a non-null child expander means expanded. This base
 * class collapses every child, while ALL_EXPANDER returns itself for each child and so expands the
 * whole tree.
 */
package com.fr.bi.cube.engine.result;

/**
 * 结果树的展开状态：有展开器的节点，其子节点可见；取不到子展开器的子节点是收起的。
 */
public class NodeExpander {

	/**
	 * 全部展开
	 */
	public static final NodeExpander ALL_EXPANDER = new NodeExpander() {
		@Override
		public NodeExpander getChildExpanderByName(Object showValue) {
			return this;
		}

		@Override
		public boolean isChildExpand(int i) {
			return true;
		}

		@Override
		public NodeExpander getChildExpander(int i) {
			return this;
		}
	};

	/**
	 * 只展开第一层：子节点都收起
	 */
	public NodeExpander getChildExpanderByName(Object showValue) {
		return null;
	}

	public boolean isChildExpand(int i) {
		return false;
	}

	public NodeExpander getChildExpander(int i) {
		return null;
	}
}
