package com.fr.bi.report.data.target.filter;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BIConstant;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.filter.value.date.DateFilterValue;
import com.fr.bi.report.data.filter.value.date.DateInPeriodFilterValue;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 日期过滤器
 */
public class DateFilter extends ColumnFieldFilter {
	/**
	 * Date filter on one column. parseJSON keeps the raw JSON for round-tripping, fills the column
	 * from the base class and builds a DateFilterValue through the date filter type factory. The
	 * index methods pass the column key to that value, either directly or through a relation
	 * utility. createParaSet registers this filter under the value's parameter name.
	 */
	private static String XML_TAG = "DateFilter";
	private DateFilterValue filterValue;
	
	public DateFilter(){
		
	}

    public DateFilter(DateFilterValue filterValue, ColumnKey ck){
    	super(ck);
    	this.filterValue = filterValue;
	}
	
    @Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the base hash of the data column, so two filters are equal only when both
		// the column and the value match.
		int result = super.hashCode();
		result = prime * result
				+ ((filterValue == null) ? 0 : filterValue.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The base equals already rejects null and a different class, so the cast below cannot
		// fail.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		DateFilter other = (DateFilter) obj;
		if (filterValue == null) {
			if (other.filterValue != null)
				return false;
		} else if (!ComparatorUtils.equals(filterValue, other.filterValue)) {
			return false;
		}
		return true;
	}

	@Override
	public GroupValueIndex createFilterIndex(BITableKey key) {
    	// In-period values produce no index on this path, just like a missing filter value; both
    	// return null.
    	if(filterValue instanceof DateInPeriodFilterValue){
    		return null;
    	}
    	if(filterValue!=null){
    		return filterValue.createFilterIndex(getCk(), key);
    	} 
    	return null;
    }
    

    @Override
    public GroupValueIndex createFilterIndex(ColumnKey[] cks, BITableKey key) {
    	// Hands the filter value, the related column keys and this filter's own column key to the
    	// cube utility, which builds the index across the relation.
    	return CubeEngineUtils.createRelationFilterIndex(filterValue, cks, getCk(), key);
    }
    
    public void transPara(Map<String, List<TargetFilter>> filterMap) {
		if (filterValue != null) {
			filterValue.transPara(filterMap);
		}
	}
	
	public DateFilterValue getFilterValue() {
		return filterValue;
	}

	@Override
	public void createParaSet(HashMap<String, TargetFilter> map) {
		// filterValue is read without a null check, so parseJSON must have run first. An empty
		// parameter name registers nothing, and a repeated name replaces the earlier entry in the
		// map.
		if(!StringUtils.isEmpty(this.filterValue.getPara())){
			map.put(this.filterValue.getPara(), this);
		}
	}

	@Override
	public void parseJSON(JSONObject jo, long userId) throws Exception {
		// The raw JSON is stored before parsing so that createJSON and writeXML write back exactly
		// what was read.
		this.valueJo = jo;
		super.parseJSON(jo, userId);
		filterValue = BIConstant.DATEFILTERTYPE.createDateFilterValue(jo, userId);
	}
		
}
