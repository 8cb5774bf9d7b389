/*
 * Treats null and zero-length text as empty. Nodes are tested with isEmpty, while rows are read
 * from the cube table's null index instead of scanning the value map.
 */
package com.fr.bi.report.data.filter.value.string;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;

/**
 * 为空
 */
public class StringNullFilterValue extends StringFilterValue {

	@Override
	public int getType() {
		return 4;
	}

	@Override
	protected boolean matchValue(String value) {
		return isEmpty(value);
	}

	@Override
	public GroupValueIndex createFilterIndex(ColumnKey ck, BITableKey key) {
		CubeTable table = CubeIndexManager.getInstance().getTableIndex(ck);
		// The relation list for key and the column's position in the fetched table together select
		// the null rows returned.
		return table.getNullIndex(ck.getRelationList(key), ck.getColumnIndex(table));
	}
}
