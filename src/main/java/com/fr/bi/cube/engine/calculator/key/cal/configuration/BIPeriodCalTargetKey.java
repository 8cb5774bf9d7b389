/*
 * Computes a previous-value target inside each group. Each Callable is given a group node, walks
 * down the first-child chain to the leaf level, and then follows the sibling chain. Every leaf
 * receives the preceding leaf's value of the read target. The Node and CrossNode versions are
 * identical except for the navigation methods: first child, sibling and parent on one side; left
 * first child, bottom sibling and left parent on the other.
 */
package com.fr.bi.cube.engine.calculator.key.cal.configuration;

import com.fr.bi.cube.engine.calculator.key.cal.configuration.sumary.BISumaryOfAllCalTargetKey;
import com.fr.bi.cube.engine.result.CrossNode;
import com.fr.bi.cube.engine.result.Node;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 环比：分组（start_group层的节点）内每个叶子取同组上一个叶子的值，第一个叶子没有值。
 * 分组的取法与“所有值”类指标相同，故沿用其基类。
 */
public class BIPeriodCalTargetKey extends BISumaryOfAllCalTargetKey {
	private static final long serialVersionUID = 7364826615078401723L;

	public BIPeriodCalTargetKey(String targetName, String calTargetName, Map targetMap, int start_group) {
		super(targetName, calTargetName, targetMap, start_group);
	}

	@Override
	public int getSumaryType() {
		return 0;
	}

	@Override
	public Callable createNodeDealWith(Node node) {
		return new PeriodDealWith(node);
	}

	@Override
	public Callable createNodeDealWith(CrossNode node) {
		return new PeriodDealWithCrossNode(node);
	}

	private class PeriodDealWith implements Callable {
		private Node group_node;

		private PeriodDealWith(Node node) {
			this.group_node = node;
		}

		@Override
		public Object call() throws Exception {
			Object key = getCalKey();
			// n counts how many levels the leaves lie below group_node. isNotEnd uses it to climb
			// back up and check that a leaf still belongs to this group.
			int n = 0;
			Node tArray = group_node;
			while (tArray.getFirstChild() != null) {
				tArray = tArray.getFirstChild();
				n++;
			}
			Number last = null;
			// The walk stops at null or at the first node whose ancestor n levels up is not
			// group_node. Siblings from another group therefore never receive a value.
			while (isNotEnd(tArray, n)) {
				Number value = tArray.getSumaryValue(key);
				// The first leaf has no predecessor and gets no value. For example, with leaves
				// valued 5, 7 and 9, the second leaf gets 5.0 and the third gets 7.0.
				if (last != null) {
					tArray.setSumaryValue(createTargetKey(), new Double(last.doubleValue()));
				}
				// last is overwritten even when value is null. A leaf that follows a leaf with no
				// value is therefore left without a value too.
				last = value;
				tArray = tArray.getSibling();
			}
			return null;
		}

		private boolean isNotEnd(Node node, int n) {
			if (node == null) {
				return false;
			}
			Node tArray = node;
			for (int i = 0; i < n; i++) {
				tArray = tArray.getParent();
			}
			return tArray == group_node;
		}
	}

	private class PeriodDealWithCrossNode implements Callable {
		private CrossNode group_node;

		private PeriodDealWithCrossNode(CrossNode node) {
			this.group_node = node;
		}

		@Override
		public Object call() throws Exception {
			Object key = getCalKey();
			int n = 0;
			CrossNode tArray = group_node;
			while (tArray.getLeftFirstChild() != null) {
				tArray = tArray.getLeftFirstChild();
				n++;
			}
			Number last = null;
			while (isNotEnd(tArray, n)) {
				Number value = tArray.getSumaryValue(key);
				if (last != null) {
					tArray.setSumaryValue(createTargetKey(), new Double(last.doubleValue()));
				}
				last = value;
				tArray = tArray.getBottomSibling();
			}
			return null;
		}

		private boolean isNotEnd(CrossNode node, int n) {
			if (node == null) {
				return false;
			}
			CrossNode tArray = node;
			for (int i = 0; i < n; i++) {
				tArray = tArray.getLeftParent();
			}
			return tArray == group_node;
		}
	}

	@Override
	public int hashCode() {
		// Mixes a fixed constant into the inherited hash. Equality is inherited as well, so equal
		// keys still hash the same.
		return 31 * super.hashCode() + 1849325174;
	}
}
