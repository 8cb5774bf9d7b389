/*
 * Filters a date column to a period given by a bound parameter. parseJSON keeps the "value" object
 * as a PeriodPara, transPara turns it into the inherited range, and createFilterIndex asks the
 * cube index manager for the date-range index of that range. transPara must run before
 * createFilterIndex, or the inherited range is used unchanged.
 */
package com.fr.bi.report.data.filter.value.date;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.store.DateColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 *  日期在期间的过滤
 */
public class DateInPeriodFilterValue extends DateRangeFilterValue{
	/**
	 * Set only when the JSON has a "value" object; without it transPara does nothing and getPara is
	 * null.
	 */
	private PeriodPara para;
	@Override
	public int getType() {
		return 6;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public GroupValueIndex createFilterIndex(ColumnKey ffield,  BITableKey key) {
		DateColumnKey dck = new DateColumnKey(ffield, 0, 0);
		return CubeIndexManager.getInstance().getDateRangeIndex(dck, key, range);
	}

	@Override
	public void parseJSON(JSONObject jo,long userId) throws Exception {
		if(jo.has("value")){
			para = new PeriodPara();
			para.parseJSON(jo.getJSONObject("value"));
		}
	}

	@Override
	public JSONObject createJSON() throws Exception {
		// Returns an empty object, so the period is not written back to JSON.
		JSONObject jo = new JSONObject();
		return jo;
	}

	@Override
	public void transPara(Map<String, List<TargetFilter>> target_gettings) {
		if (para != null) {
			range = para.transPara(target_gettings);
		}
	}

	@Override
	public String getPara() {
		return para == null ? null : para.getBindwidget();
	}
	
	
}
