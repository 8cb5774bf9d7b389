/*
 * Inverts the set test. Node display negates matchValue, while row filtering builds the IN index
 * for the same values and passes it to createNotIndex.
 */
package com.fr.bi.report.data.filter.value.string;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;

/**
 * 不属于"value"数组里的值
 */
public class StringNotINFilterValue extends StringINFilterValue {

	@Override
	public int getType() {
		return 1;
	}

	@Override
	protected boolean matchValue(String value) {
		return !super.matchValue(value);
	}

	@Override
	public GroupValueIndex createFilterIndex(ColumnKey ck, BITableKey key) {
		// A fresh IN filter is used because this class's matchValue is inverted, so calling super
		// would gather the non-members instead.
		return createNotIndex(new StringINFilterValue(values).createFilterIndex(ck, key), ck);
	}
}
