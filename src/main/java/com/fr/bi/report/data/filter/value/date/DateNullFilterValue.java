/*
 * Selects rows whose date is empty by returning the cube's null-date index for the column and
 * table as is. Unlike DateNotNullFilterValue, it does not cut the index to shown rows and has no
 * null check.
 */
package com.fr.bi.report.data.filter.value.date;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;

/**
 * 为空
 */
public class DateNullFilterValue extends DateNoneValueFilterValue{

	@Override
	public int getType() {
		return 2;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public GroupValueIndex createFilterIndex(ColumnKey ffield, BITableKey key) {
		return CubeIndexManager.getInstance().getNullDateIndex(ffield, key);
	}
}
