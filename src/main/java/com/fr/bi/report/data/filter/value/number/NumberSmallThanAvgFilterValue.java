/*
 * Keeps values strictly below the average by flipping both the node test and the row group of the
 * inherited average filter.
 */
package com.fr.bi.report.data.filter.value.number;

import com.fr.bi.report.data.group.NumberGroup;

/**
 * 小于平均值
 */
public class NumberSmallThanAvgFilterValue extends NumberLargeThanOREqualsAvgFilterValue {

	@Override
	public int getType() {
		return 3;
	}

	@Override
	protected boolean match(double v, double avg) {
		return v < avg;
	}

	@Override
	protected NumberGroup.GroupInfo createGroupInfo(double avg) {
		// The upper end is open at the average, so rows equal to it are left out, matching v <
		// avg.
		return NumberGroup.GroupInfo.createGroupInfo(-Double.MAX_VALUE, true, avg, false);
	}
}
