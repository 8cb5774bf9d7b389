/*
 * Inverts the index the parent builds and intersects it with all shown rows of the column's table.
 */
package com.fr.bi.report.data.filter.value.date;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;

public class DateNotEqualsTargetFilterValue extends DateKeyTargetFilterValue{

	@SuppressWarnings("rawtypes")
	@Override
	public GroupValueIndex createFilterIndex(ColumnKey ffield,  BITableKey key) {
		GroupValueIndex gi = super.createFilterIndex(ffield, key);
		// When the parent yields no index, nothing is excluded and every shown row is returned.
		if(gi == null){
			return CubeIndexManager.getInstance().getTableIndex(ffield).getAllShowIndex();
		}
		return gi.NOT().AND(CubeIndexManager.getInstance().getTableIndex(ffield).getAllShowIndex());
	}
}
