/*
 * Describes a period with fixed start and end dates, optionally bound to a date widget. parseJSON
 * reads the dates and, when "bindwidget" is given, marks both sides with that widget and with
 * which side they are. transPara later turns the widget's current date filter into a DateRange,
 * keeping the fixed dates where the widget gives nothing.
 */
package com.fr.bi.report.data.filter.value.date;

import com.fr.bi.cube.engine.index.base.DateKey;
import com.fr.bi.report.data.target.filter.DateFilter;
import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 期间的起止日期："start"、"end"为固定日期；绑定了日期控件（"bindwidget"）时，起止取该控件当前的值。
 */
public class PeriodPara {

	private DateKey start;
	private DateKey end;
	private String bindwidget;

	public void parseJSON(JSONObject valueObj) throws Exception {
		start = DateRangeFilterValue.parseDate(valueObj, "start");
		end = DateRangeFilterValue.parseDate(valueObj, "end");
		if (valueObj.has("bindwidget")) {
			bindwidget = valueObj.getString("bindwidget");
			// Binding makes both sides non-null: a missing side becomes a new empty DateKey so it
			// can still take the widget's value.
			start = bindSide(start, true);
			end = bindSide(end, false);
		}
	}

	private DateKey bindSide(DateKey dk, boolean isStart) {
		DateKey key = dk == null ? new DateKey() : dk;
		key.setParaControl(bindwidget);
		key.setStartSide(isStart);
		return key;
	}

	public String getBindwidget() {
		return bindwidget;
	}

	/**
	 * 按控件当前的过滤值得出期间，控件没有值时用固定的起止
	 */
	public DateRange transPara(Map<String, List<TargetFilter>> controlFilters) {
		DateFilterValue value = null;
		// Without a bound widget or a filter map, filters stays null and the fixed start and end
		// are returned as parsed.
		List<TargetFilter> filters = bindwidget == null || controlFilters == null ? null : controlFilters.get(bindwidget);
		if (filters != null) {
			for (TargetFilter f : filters) {
				// The first DateFilter on that widget with a non-null value is used; later ones
				// are ignored.
				if (f instanceof DateFilter && ((DateFilter) f).getFilterValue() != null) {
					value = ((DateFilter) f).getFilterValue();
					break;
				}
			}
		}
		return new DateRange(transSide(start, value), transSide(end, value));
	}

	private static DateKey transSide(DateKey dk, DateFilterValue value) {
		if (dk == null || value == null) {
			return dk;
		}
		// A side whose conversion gives null keeps its parsed DateKey.
		DateKey result = dk.transPara(value);
		return result == null ? dk : result;
	}
}
