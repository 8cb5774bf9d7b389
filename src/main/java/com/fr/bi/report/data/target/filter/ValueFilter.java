/*
 * Holds one filter value for a single column and turns it into a group value index, shared by the
 * numeric and text filters. A subclass builds the value from filter JSON through
 * createFilterValue, which parseJSON calls after the parent's parseJSON. Until then, or after the
 * no-argument constructor, the value stays null.
 */
package com.fr.bi.report.data.target.filter;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.filter.value.FilterValue;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;

/**
 * 按一个过滤值过滤字段：数值过滤器与文本过滤器的共同部分
 */
abstract class ValueFilter extends ColumnFieldFilter {
	private FilterValue filterValue;

	ValueFilter() {
	}

	ValueFilter(FilterValue filterValue, ColumnKey ck) {
		super(ck);
		this.filterValue = filterValue;
	}

	/**
	 * 由过滤的JSON建出过滤值
	 */
	protected abstract FilterValue createFilterValue(JSONObject jo, long userId) throws Exception;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((filterValue == null) ? 0 : filterValue.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// The exact class check keeps two different subclasses from comparing equal even when
		// their value and column match.
		if (getClass() != obj.getClass())
			return false;
		ValueFilter other = (ValueFilter) obj;
		return ComparatorUtils.equals(filterValue, other.filterValue);
	}

	@Override
	public GroupValueIndex createFilterIndex(BITableKey key) {
		// A null value gives null instead of an index.
		return filterValue == null ? null : filterValue.createFilterIndex(getCk(), key);
	}

	@Override
	public GroupValueIndex createFilterIndex(ColumnKey[] cks, BITableKey key) {
		// The value is passed on even when null, so any null handling here is left to
		// CubeEngineUtils.
		return CubeEngineUtils.createRelationFilterIndex(filterValue, cks, getCk(), key);
	}

	@Override
	public void parseJSON(JSONObject jo, long userId) throws Exception {
		this.valueJo = jo;
		super.parseJSON(jo, userId);
		filterValue = createFilterValue(jo, userId);
	}
}
