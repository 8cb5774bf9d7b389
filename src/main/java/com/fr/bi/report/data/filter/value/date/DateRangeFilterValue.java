package com.fr.bi.report.data.filter.value.date;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.base.DateKey;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.store.DateColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.util.List;
import java.util.Map;

/**
 * 日期区间过滤："value":{"start":{日期},"end":{日期}}。
 */
public abstract class DateRangeFilterValue implements DateFilterValue {

	protected DateRange range;

	public DateRange getRange() {
		return range;
	}

	@Override
	public void parseJSON(JSONObject jo, long userId) throws Exception {
		if (jo.has("value")) {
			range = parseRange(jo.getJSONObject("value"));
		}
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
	public JSONObject createJSON() throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("type", getType());
		if (range != null) {
			JSONObject value = new JSONObject();
			if (range.getStart() != null) {
				value.put("start", range.getStart().createJSON());
			}
			if (range.getEnd() != null) {
				value.put("end", range.getEnd().createJSON());
			}
			jo.put("value", value);
		}
		return jo;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public GroupValueIndex createFilterIndex(ColumnKey ffield, BITableKey key) {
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
	public void readXML(XMLableReader reader) {
	}

	@Override
	public void writeXML(XMLPrintWriter writer) {
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public int hashCode() {
		return 31 * (31 + getType()) + (range == null ? 0 : range.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		DateRangeFilterValue other = (DateRangeFilterValue) obj;
		return getType() == other.getType() && ComparatorUtils.equals(range, other.range);
	}
}
