/*
 * Keeps nodes ranked within the first "value" among their siblings. A node's rank is the number of
 * siblings that come before it by isBefore. At row level the rank has no meaning, so every visible
 * row passes.
 */
package com.fr.bi.report.data.filter.value.number;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.json.JSONObject;

/**
 * 兄弟节点里值最大的前"value"个
 */
public class NumberTopNFilterValue extends NumberFilterValue {

	/**
	 * Stays 0 when no "value" is parsed, and then every node is hidden, since before < 0 never
	 * holds.
	 */
	protected int n;

	@Override
	public int getType() {
		return 6;
	}

	@Override
	protected void parseValue(JSONObject jo) throws Exception {
		n = jo.getInt("value");
	}

	@Override
	protected Object createValue() {
		return n;
	}

	@Override
	public boolean showNode(Node node, TargetGettingKey key) {
		Number v = getNodeValue(node, key);
		if (v == null) {
			return false;
		}
		int before = 0;
		for (Double d : getSiblingValues(node, key)) {
			if (isBefore(d.doubleValue(), v.doubleValue())) {
				before++;
			}
		}
		// Ties share a rank, so more than n nodes can be shown. For siblings 9, 7, 7 and 3 with n
		// = 2, both 7s have one sibling before them and pass, while 3 has three and is hidden.
		return before < n;
	}

	/**
	 * a排在b前面
	 */
	protected boolean isBefore(double a, double b) {
		return a > b;
	}

	/**
	 * 前N个对行没有意义，所有可见行都满足
	 */
	@Override
	public GroupValueIndex createFilterIndex(ColumnKey ck, BITableKey key) {
		return getTable(ck).getAllShowIndex();
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + n;
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && n == ((NumberTopNFilterValue) obj).n;
	}
}
