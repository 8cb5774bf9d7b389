/*
 * Keeps nodes and rows whose value lies in a range whose ends can be open or closed, parsed from
 * "value". Unset ends default to -Double.MAX_VALUE and Double.MAX_VALUE, both open. NotInRange
 * reuses this test by negating it.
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
 * 在区间里："value":{"min","closemin","max","closemax"}，没有的一端不限。
 */
public class NumberInRangeFilterValue extends NumberFilterValue {

	protected double min = -Double.MAX_VALUE;
	protected double max = Double.MAX_VALUE;
	protected boolean closemin;
	protected boolean closemax;

	@Override
	public int getType() {
		return 0;
	}

	@Override
	protected void parseValue(JSONObject jo) throws Exception {
		JSONObject value = jo.getJSONObject("value");
		if (value.has("min")) {
			min = value.getDouble("min");
			// A given bound is closed unless its flag says otherwise. For
			// {"min":10,"closemin":false,"max":20}, 10 is out and 20 is in, since closemax
			// defaults to true.
			closemin = !value.has("closemin") || value.getBoolean("closemin");
		}
		if (value.has("max")) {
			max = value.getDouble("max");
			closemax = !value.has("closemax") || value.getBoolean("closemax");
		}
	}

	@Override
	protected Object createValue() throws Exception {
		JSONObject value = new JSONObject();
		// All four fields are written even when defaulted, so the output always carries both
		// bounds.
		value.put("min", min);
		value.put("closemin", closemin);
		value.put("max", max);
		value.put("closemax", closemax);
		return value;
	}

	protected boolean isInRange(double v) {
		// With the default open ends, the values -Double.MAX_VALUE and Double.MAX_VALUE themselves
		// fall outside.
		return (closemin ? v >= min : v > min) && (closemax ? v <= max : v < max);
	}

	@Override
	public boolean showNode(Node node, TargetGettingKey key) {
		Number v = getNodeValue(node, key);
		return v != null && isInRange(v.doubleValue());
	}

	@Override
	public GroupValueIndex createFilterIndex(ColumnKey ck, BITableKey key) {
		return createGroupedIndex(ck, key, NumberGroup.GroupInfo.createGroupInfo(min, closemin, max, closemax));
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		long temp = Double.doubleToLongBits(min);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(max);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = 31 * result + (closemin ? 1231 : 1237);
		result = 31 * result + (closemax ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		NumberInRangeFilterValue other = (NumberInRangeFilterValue) obj;
		return min == other.min && max == other.max && closemin == other.closemin && closemax == other.closemax;
	}
}
