/*
 * Builds a tree of result filters from JSON. parseFilter picks a class by the first key found
 * among andor, expression and target_name, falling back to CurrentDimensionValueFilter, then lets
 * that instance parse the same object. An and/or group then calls parseFilter for each element of
 * its "condition" array. getUsedTargets joins the lists of all non-null children, so names may
 * repeat.
 */
package com.fr.bi.report.data.dimension.filter;

import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public abstract class GeneralResultFilter implements ResultFilter{
	protected ResultFilter[] childs;

	public void parseJSON(JSONObject jo) throws Exception {
		if(jo.has("condition")){
			JSONArray ja = jo.getJSONArray("condition");
			childs = new ResultFilter[ja.length()];
			int len = childs.length;
			for(int i=0;i<len;i++){
				childs[i] = parseFilter(ja.getJSONObject(i));
			}
		}
	}

	public static ResultFilter parseFilter(JSONObject filter) throws Exception{
		ResultFilter result = null;
		if(filter.has("andor")){
			// Only the exact value "and" makes an AND group; any other andor value makes OR.
			if(ComparatorUtils.equals(filter.getString("andor"),"and")){
				result = new GeneralANDResultFilter();
			} else{
				result = new GeneralORResultFilter();
			}
		}else if(filter.has("expression")){
			result = new FormulaValueFilter();
		} else if(filter.has("target_name")){
			result = new TargetValueDimensionFilter();
		} else{
			result = new CurrentDimensionValueFilter();
		}
		
		result.parseJSON(filter);
		return result;
	}

	@Override
	public List<String> getUsedTargets() {
		List<String> usedTarget = new ArrayList<String>();
		if(childs != null){
			int len = childs.length;
			for(int i=0;i<len;i++){
				if(childs[i]!=null){
					usedTarget.addAll(childs[i].getUsedTargets());
				}
			}
		}
		return usedTarget;
	}
}
