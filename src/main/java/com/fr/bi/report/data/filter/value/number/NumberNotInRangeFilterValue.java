/*
 * Keeps nodes whose value falls outside the inherited range, and rows outside its grouped index,
 * within the visible rows.
 */
package com.fr.bi.report.data.filter.value.number;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;

/**
 * 不在区间里
 */
public class NumberNotInRangeFilterValue extends NumberInRangeFilterValue {

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public boolean showNode(Node node, TargetGettingKey key) {
		Number v = getNodeValue(node, key);
		// A missing value hides the node; only a present value outside the range shows it.
		return v != null && !isInRange(v.doubleValue());
	}

	@Override
	public GroupValueIndex createFilterIndex(ColumnKey ck, BITableKey key) {
		return createNotIndex(super.createFilterIndex(ck, key), ck);
	}
}
