/*
 * Keeps the N sibling nodes with the smallest values by reversing TopN's order test; parsing,
 * counting and row filtering are inherited.
 */
package com.fr.bi.report.data.filter.value.number;

/**
 * 兄弟节点里值最小的前"value"个
 */
public class NumberBottomNFilterValue extends NumberTopNFilterValue {

	@Override
	public int getType() {
		return 7;
	}

	@Override
	protected boolean isBefore(double a, double b) {
		return a < b;
	}
}
