package com.fr.bi.report.data.target.filter;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BIConstant;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.filter.value.string.StringFilterValue;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;

/**
 * 文本过滤器
 */
public class StringFilter extends ColumnFieldFilter {
	private StringFilterValue filterValue;

	public StringFilter() {

	}

	public StringFilter(StringFilterValue filterValue, ColumnKey ck) {
		super(ck);
		this.filterValue = filterValue;
	}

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
		if (getClass() != obj.getClass())
			return false;
		StringFilter other = (StringFilter) obj;
		return ComparatorUtils.equals(filterValue, other.filterValue);
	}

	@Override
	public GroupValueIndex createFilterIndex(BITableKey key) {
		return filterValue == null ? null : filterValue.createFilterIndex(getCk(), key);
	}

	@Override
	public GroupValueIndex createFilterIndex(ColumnKey[] cks, BITableKey key) {
		return CubeEngineUtils.createRelationFilterIndex(filterValue, cks, getCk(), key);
	}

	@Override
	public void parseJSON(JSONObject jo, long userId) throws Exception {
		this.valueJo = jo;
		super.parseJSON(jo, userId);
		filterValue = BIConstant.STRINGFILTERTYPE.createStringFilterValue(jo, userId);
	}
}
