/*
 * Rank calculated target: reads an extra rank type and passes it, with the inherited settings, to
 * a rank key.
 */
package com.fr.bi.report.data.target.cal;

import com.fr.bi.cube.engine.calculator.key.BITargetKey;
import com.fr.bi.cube.engine.calculator.key.cal.configuration.BIRankCalTargetKey;
import com.fr.json.JSONObject;

public class BIRankConfigureCalculateTarget extends BIConfiguredCalculateTarget{
	
	private int rank_type;
	
	@Override
	public void parseJSON(JSONObject jo, long userId) throws Exception {
		super.parseJSON(jo, userId);
		// When "rank_type" is absent, the field keeps its default of 0.
		if(jo.has("rank_type")){
			rank_type = jo.getInt("rank_type");
		}
	}
	
	
	@Override
	public BITargetKey createSumaryKey() {
		return new BIRankCalTargetKey(getName(), getCalTargetName(), targetMap, getStart_group(), rank_type);
	}

}
