/*
 * Keeps or drops a node by a numeric condition on one target. parseJSON reads target_name and
 * builds a NumberFilterValue, and showNode hands that filter value the node plus the key stored
 * under target_name in target_gettings.
 */
package com.fr.bi.report.data.dimension.filter;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.data.BIConstant;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.filter.value.number.NumberFilterValue;
import com.fr.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TargetValueDimensionFilter implements ResultFilter {
	private NumberFilterValue filterValue;
	
	private String target_name;
	
	public void parseJSON(JSONObject jo) throws Exception {
		if(jo.has("target_name")){
			this.target_name = jo.getString("target_name");
		}
		filterValue = BIConstant.TARGETFILTERTYPE.createNumberFilterValue(jo, -1L);
	}

	@Override
	public List<String> getUsedTargets() {
		List<String> usedTarget = new ArrayList<String>();
		// target_name is added even if the JSON lacked it, leaving a null entry.
		usedTarget.add(target_name);
		return usedTarget;
	}

	@Override
	public boolean showNode(BIDimension dim, Node node, Map<String, TargetGettingKey> target_gettings) {
		if(filterValue != null){
				return filterValue.showNode(node, target_gettings.get(target_name));
		}
		// Without a filter value every node is hidden, unlike CurrentDimensionValueFilter.
		return false;
	}
}
