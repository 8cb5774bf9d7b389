/*
 * Matches non-null text that ends with the parsed value; null text never matches.
 */
package com.fr.bi.report.data.filter.value.string;

/**
 * 以"value"结尾
 */
public class StringEndWithFilterValue extends StringLikeFilterValue {

	@Override
	public int getType() {
		return 7;
	}

	@Override
	protected boolean matchValue(String v) {
		return v != null && v.endsWith(value);
	}
}
