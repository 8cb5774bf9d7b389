/*
 * Keeps nodes that have a value by negating the null test, and keeps rows outside the null index
 * within the visible rows.
 */
package com.fr.bi.report.data.filter.value.number;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;

/**
 * 不为空
 */
public class NumberNotNullFilterValue extends NumberNullFilterValue {

	@Override
	public int getType() {
		return 5;
	}

	@Override
	public boolean showNode(Node node, TargetGettingKey key) {
		return !super.showNode(node, key);
	}

	@Override
	public GroupValueIndex createFilterIndex(ColumnKey ck, BITableKey key) {
		// If the table reports no null index, createNotIndex returns every visible row.
		return createNotIndex(super.createFilterIndex(ck, key), ck);
	}
}
