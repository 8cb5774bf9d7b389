/*
 * Matches non-null text that begins with the parsed value; null text never matches.
 */
package com.fr.bi.report.data.filter.value.string;

/**
 * 以"value"开头
 */
public class StringStartWithFilterValue extends StringLikeFilterValue {

	@Override
	public int getType() {
		return 6;
	}

	@Override
	protected boolean matchValue(String v) {
		return v != null && v.startsWith(value);
	}
}
