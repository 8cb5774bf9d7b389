/*
 * Holds the start and end DateKey of a date range. hashCode and equals both handle null ends, so
 * two ranges with the same bounds, open or not, compare equal and hash alike.
 */
package com.fr.bi.report.data.filter.value.date;

import com.fr.bi.cube.engine.index.base.DateKey;
import com.fr.general.ComparatorUtils;

import java.io.Serializable;

/**
 * 日期区间：起止日期，任一端为null表示不限。
 */
public class DateRange implements Serializable {
	private static final long serialVersionUID = 2817046193351578212L;

	private DateKey start;
	private DateKey end;

	public DateRange(DateKey start, DateKey end) {
		this.start = start;
		this.end = end;
	}

	public DateKey getStart() {
		return start;
	}

	public DateKey getEnd() {
		return end;
	}

	@Override
	public int hashCode() {
		int result = 31 + (start == null ? 0 : start.hashCode());
		return 31 * result + (end == null ? 0 : end.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof also rejects null, and lets a subclass of DateRange compare equal to a plain
		// one.
		if (!(obj instanceof DateRange)) {
			return false;
		}
		DateRange other = (DateRange) obj;
		return ComparatorUtils.equals(start, other.start) && ComparatorUtils.equals(end, other.end);
	}
}
