/*
 * Value filter for numeric fields. The condition object is built by the numeric factory from the
 * JSON, while storing and applying it are inherited.
 */
package com.fr.bi.report.data.target.filter;

import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BIConstant;
import com.fr.bi.report.data.filter.value.FilterValue;
import com.fr.bi.report.data.filter.value.number.NumberFilterValue;
import com.fr.json.JSONObject;

/**
 * 数值过滤器
 */
public class NumberFilter extends ValueFilter {

	/**
	 * Used by parseFilter, which fills the filter through parseJSON afterwards.
	 */
	public NumberFilter() {

	}

	public NumberFilter(NumberFilterValue filterValue, ColumnKey ck) {
		super(filterValue, ck);
	}

	@Override
	protected FilterValue createFilterValue(JSONObject jo, long userId) throws Exception {
		return BIConstant.TARGETFILTERTYPE.createNumberFilterValue(jo, userId);
	}
}
