/*
 * Keeps or drops a node by a string condition on the current dimension's value, built from JSON as
 * a StringFilterValue. GeneralResultFilter.parseFilter uses this class when the object has no
 * andor, expression or target_name key.
 */
package com.fr.bi.report.data.dimension.filter;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.data.BIConstant;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.filter.value.string.StringFilterValue;
import com.fr.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CurrentDimensionValueFilter implements ResultFilter {
	private StringFilterValue filterValue;
	@Override
	public void parseJSON(JSONObject jo) throws Exception {
		filterValue = BIConstant.STRINGFILTERTYPE.createStringFilterValue(jo, -1L);
	}

	@Override
	public List<String> getUsedTargets() {
		return new ArrayList<String>();
	}

	@Override
	public boolean showNode(BIDimension dim, Node node, Map<String, TargetGettingKey> target_gettings) {
		// With no filter value, every node is shown.
		if(filterValue != null){
			return filterValue.showNode(dim, node);
		} else{
			return true;
		}
	}
}
