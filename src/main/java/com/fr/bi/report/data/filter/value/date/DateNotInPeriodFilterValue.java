/*
 * Complement of the in-period condition: it builds the same date-range index from the resolved
 * range and keeps the shown rows outside it.
 */
package com.fr.bi.report.data.filter.value.date;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.store.DateColumnKey;
import com.fr.bi.data.BITableKey;

/**
 *  日期不在期间内的过滤
 */
public class DateNotInPeriodFilterValue extends DateInPeriodFilterValue{
	
	@SuppressWarnings("rawtypes")
	@Override
	public GroupValueIndex createFilterIndex(ColumnKey ffield,  BITableKey key) {
		DateColumnKey dck = new DateColumnKey(ffield, 0, 0);
		// ANDing with getAllShowIndex keeps the inverted index within the table's shown rows.
		return CubeIndexManager.getInstance().getDateRangeIndex(dck, key, range).NOT().AND(CubeIndexManager.getInstance().getTableIndex(ffield).getAllShowIndex());
	}
}
