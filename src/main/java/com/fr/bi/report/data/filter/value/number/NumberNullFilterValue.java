/*
 * Keeps nodes without a summary value, and rows the cube table records as number-null for the
 * field.
 */
package com.fr.bi.report.data.filter.value.number;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;

/**
 * 为空
 */
public class NumberNullFilterValue extends NumberFilterValue {

	@Override
	public int getType() {
		return 4;
	}

	@Override
	public boolean showNode(Node node, TargetGettingKey key) {
		// A null key also counts as no value, so the node is shown.
		return getNodeValue(node, key) == null;
	}

	@Override
	public GroupValueIndex createFilterIndex(ColumnKey ck, BITableKey key) {
		CubeTable table = getTable(ck);
		return table.getNumberNullIndex(ck.getRelationList(key), ck.getColumnIndex(table));
	}
}
