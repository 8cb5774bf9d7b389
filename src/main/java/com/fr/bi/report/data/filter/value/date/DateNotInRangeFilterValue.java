/*
 * Complement of the date-in-range condition: the parent's range index is inverted and cut to the
 * table's shown rows. The type code is 1, and everything else is inherited.
 */
package com.fr.bi.report.data.filter.value.date;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;

public class DateNotInRangeFilterValue extends DateRangeFilterValue {
	@Override
	public int getType() {
		return 1;
	}
	
	
	@SuppressWarnings("rawtypes")
	@Override
	public GroupValueIndex createFilterIndex(ColumnKey ffield,  BITableKey key) {
		return super.createFilterIndex(ffield, key).NOT().AND(CubeIndexManager.getInstance().getTableIndex(ffield).getAllShowIndex());
	}
	
}
