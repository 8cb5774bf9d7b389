/*
 * Filters a date column by a DateRange read from a JSON "value" object with optional "start" and
 * "end" objects, and writes the same shape back. The row index comes from CubeIndexManager's
 * date-range lookup on the column at grouping 0. Concrete subclasses supply getType. The static
 * parseRange and parseDate helpers are also used by PeriodPara.
 */
package com.fr.bi.report.data.filter.value.date;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.base.DateKey;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.store.DateColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.filter.value.AbstractFilterValue;
import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 日期区间过滤："value":{"start":{日期},"end":{日期}}。
 */
public abstract class DateRangeFilterValue extends AbstractFilterValue implements DateFilterValue {

	protected DateRange range;

	public DateRange getRange() {
		return range;
	}

	@Override
	protected void parseValue(JSONObject jo) throws Exception {
		// Only reached when "value" exists; a missing "start" or "end" inside it becomes a null
		// side.
		range = parseRange(jo.getJSONObject("value"));
	}

	static DateRange parseRange(JSONObject value) throws Exception {
		return new DateRange(parseDate(value, "start"), parseDate(value, "end"));
	}

	static DateKey parseDate(JSONObject value, String name) throws Exception {
		if (!value.has(name)) {
			return null;
		}
		DateKey dk = new DateKey();
		dk.parseJSON(value.getJSONObject(name));
		return dk;
	}

	@Override
	protected Object createValue() throws Exception {
		// Without a parsed range this returns null. Null sides are left out of the object, so
		// parsing the output gives back the same range.
		if (range == null) {
			return null;
		}
		JSONObject value = new JSONObject();
		if (range.getStart() != null) {
			value.put("start", range.getStart().createJSON());
		}
		if (range.getEnd() != null) {
			value.put("end", range.getEnd().createJSON());
		}
		return value;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public GroupValueIndex createFilterIndex(ColumnKey ffield, BITableKey key) {
		// When no range was ever parsed, range is still null here and is passed on as such.
		DateColumnKey dck = new DateColumnKey(ffield, 0, 0);
		return CubeIndexManager.getInstance().getDateRangeIndex(dck, key, range);
	}

	@Override
	public void transPara(Map<String, List<TargetFilter>> map) {
	}

	@Override
	public String getPara() {
		return null;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + (range == null ? 0 : range.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		// The base check confirms both objects are the same class before the cast, so the cast
		// cannot fail.
		return super.equals(obj) && ComparatorUtils.equals(range, ((DateRangeFilterValue) obj).range);
	}
}
