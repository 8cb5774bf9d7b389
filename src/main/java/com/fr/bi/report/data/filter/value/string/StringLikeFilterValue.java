/*
 * Matches text containing the parsed "value" substring. Subclasses keep the field, parsing and
 * equality and change only the test.
 */
package com.fr.bi.report.data.filter.value.string;

import com.fr.json.JSONObject;
import com.fr.general.ComparatorUtils;

/**
 * 包含"value"
 */
public class StringLikeFilterValue extends StringFilterValue {

	protected String value = "";

	@Override
	public int getType() {
		return 2;
	}

	@Override
	protected void parseValue(JSONObject jo) throws Exception {
		// Replaces the default value whenever parseValue runs.
		value = jo.getString("value");
	}

	@Override
	protected Object createValue() {
		return value;
	}

	@Override
	protected boolean matchValue(String v) {
		// Null text never matches, whatever value holds.
		return v != null && v.contains(value);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + value.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && ComparatorUtils.equals(value, ((StringLikeFilterValue) obj).value);
	}
}
