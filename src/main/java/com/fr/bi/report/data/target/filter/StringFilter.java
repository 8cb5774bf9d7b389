/*
 * Value filter for text fields. The condition object is built by the text factory from the JSON,
 * while storing and applying it are inherited.
 */
package com.fr.bi.report.data.target.filter;

import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BIConstant;
import com.fr.bi.report.data.filter.value.FilterValue;
import com.fr.bi.report.data.filter.value.string.StringFilterValue;
import com.fr.json.JSONObject;

/**
 * 文本过滤器
 */
public class StringFilter extends ValueFilter {

	/**
	 * Used by parseFilter, which fills the filter through parseJSON afterwards.
	 */
	public StringFilter() {

	}

	public StringFilter(StringFilterValue filterValue, ColumnKey ck) {
		super(filterValue, ck);
	}

	@Override
	protected FilterValue createFilterValue(JSONObject jo, long userId) throws Exception {
		return BIConstant.STRINGFILTERTYPE.createStringFilterValue(jo, userId);
	}
}
