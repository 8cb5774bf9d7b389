/*
 * Selects rows whose date is present: the null-date index for the column is inverted and limited
 * to the table's shown rows.
 */
package com.fr.bi.report.data.filter.value.date;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;

/**
 * 不为空
 */
public class DateNotNullFilterValue extends DateNoneValueFilterValue{
	
	@Override
	public int getType() {
		return 3;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public GroupValueIndex createFilterIndex(ColumnKey ffield ,  BITableKey key) {
		GroupValueIndex nullIndex = CubeIndexManager.getInstance().getNullDateIndex(ffield, key);
		// If there is no null-date index, every shown row of the table counts as non-null.
		if(nullIndex != null){
			return nullIndex.NOT().AND(CubeIndexManager.getInstance().getTableIndex(key).getAllShowIndex());
		}
		return CubeIndexManager.getInstance().getTableIndex(key).getAllShowIndex();
	}
}
