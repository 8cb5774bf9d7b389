/*
 * Keeps nodes whose target value equals "value" exactly, and rows whose field falls in a one-value
 * number group built from it.
 */
package com.fr.bi.report.data.filter.value.number;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.group.NumberGroup;
import com.fr.json.JSONObject;

/**
 * 等于"value"
 */
public class NumberEqualFilterValue extends NumberFilterValue {

	protected double value;

	@Override
	public int getType() {
		return 8;
	}

	@Override
	protected void parseValue(JSONObject jo) throws Exception {
		value = jo.getDouble("value");
	}

	@Override
	protected Object createValue() {
		return value;
	}

	@Override
	public boolean showNode(Node node, TargetGettingKey key) {
		Number v = getNodeValue(node, key);
		// Values are compared as doubles with ==, so 3 and 3.0 match; a node without a value never
		// matches.
		return v != null && v.doubleValue() == value;
	}

	@Override
	public GroupValueIndex createFilterIndex(ColumnKey ck, BITableKey key) {
		return createGroupedIndex(ck, key, NumberGroup.GroupInfo.createOneValueGroup(value));
	}

	@Override
	public int hashCode() {
		long temp = Double.doubleToLongBits(value);
		// Uses the same bit folding as Double.hashCode, added to the type-based base hash.
		return 31 * super.hashCode() + (int) (temp ^ (temp >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && value == ((NumberEqualFilterValue) obj).value;
	}
}
