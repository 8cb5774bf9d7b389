/*
 * Date-in-range condition; everything is inherited except type code 0.
 */
package com.fr.bi.report.data.filter.value.date;

public class DateInRangeFilterValue extends DateRangeFilterValue {
	@Override
	public int getType() {
		return 0;
	}
}
