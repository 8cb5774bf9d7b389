/*
 * Base for number filters that work at two levels. showNode decides whether a result-tree node's
 * summary value meets the condition, and createFilterIndex picks the table rows whose field meets
 * it. Static helpers read a node's value, collect its siblings' values, and build a grouped row
 * index through the column's cube table.
 */
package com.fr.bi.report.data.filter.value.number;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.filter.value.AbstractFilterValue;
import com.fr.bi.report.data.group.NumberGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 数值过滤：既过滤结果树上指标的值（showNode），也过滤字段的行（createFilterIndex）。
 * 条件的值在JSON的"value"里。
 */
public abstract class NumberFilterValue extends AbstractFilterValue {

	/**
	 * 节点上该指标的值是否满足条件
	 */
	public abstract boolean showNode(Node node, TargetGettingKey key);

	protected static Number getNodeValue(Node node, TargetGettingKey key) {
		// A null key gives null, the same result as a node without a value.
		return key == null ? null : node.getSumaryValue(key);
	}

	/**
	 * 同一父节点下各兄弟节点的非空值
	 */
	protected static List<Double> getSiblingValues(Node node, TargetGettingKey key) {
		List<Double> values = new ArrayList<Double>();
		List<Node> siblings = new ArrayList<Node>();
		// A root node counts as its own only sibling; otherwise all children of the parent are
		// read. Null values are dropped, so the list can be shorter than the sibling count.
		if (node.getParent() == null) {
			siblings.add(node);
		} else {
			siblings.addAll(node.getParent().getChilds());
		}
		for (Node n : siblings) {
			Number v = getNodeValue(n, key);
			if (v != null) {
				values.add(v.doubleValue());
			}
		}
		return values;
	}

	protected static CubeTable getTable(ColumnKey ck) {
		return CubeIndexManager.getInstance().getTableIndex(ck);
	}

	/**
	 * 字段值落在分组区间里的行
	 */
	protected static GroupValueIndex createGroupedIndex(ColumnKey ck, BITableKey key, NumberGroup.GroupInfo info) {
		CubeTable table = getTable(ck);
		// Both the relation list toward key and the column's position in the table are resolved
		// from ck.
		return table.createGroupedIndex(ck.getRelationList(key), ck.getColumnIndex(table), info);
	}
}
