/*
 * Inverts the empty-text test. Nodes show when their text is non-empty, and rows come from
 * createNotIndex applied to the parent's null-row index.
 */
package com.fr.bi.report.data.filter.value.string;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;

/**
 * 不为空
 */
public class StringNotNullFilterValue extends StringNullFilterValue {

	@Override
	public int getType() {
		return 5;
	}

	@Override
	protected boolean matchValue(String value) {
		return !super.matchValue(value);
	}

	@Override
	public GroupValueIndex createFilterIndex(ColumnKey ck, BITableKey key) {
		return createNotIndex(super.createFilterIndex(ck, key), ck);
	}
}
