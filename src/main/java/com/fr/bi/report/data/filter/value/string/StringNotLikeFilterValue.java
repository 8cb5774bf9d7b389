/*
 * Passes null text and any text lacking the parsed substring, the exact complement of the contains
 * test.
 */
package com.fr.bi.report.data.filter.value.string;

/**
 * 不包含"value"
 */
public class StringNotLikeFilterValue extends StringLikeFilterValue {

	@Override
	public int getType() {
		return 3;
	}

	@Override
	protected boolean matchValue(String v) {
		return v == null || !v.contains(value);
	}
}
