/*
 * Abstract base for calculated summary targets. It keeps the name-to-key map that subclasses pass
 * into the keys they build, and a static factory that picks a concrete target from the JSON
 * "cal_type".
 */
package com.fr.bi.report.data.target.cal;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.json.JSONObject;

import java.util.List;
import java.util.Map;

public abstract class BICalculateTarget extends BISumaryTarget{
	
	/**
	 * Filled by setTargetMap; subclasses read it in createSumaryKey, so it must be set before that
	 * call.
	 */
	protected Map<String ,TargetGettingKey> targetMap;
	
	@Override
	public void setTargetMap(
			Map<String ,TargetGettingKey> targetMap) {
		this.targetMap = targetMap;
	}
	/**
	 * 根据不同的计算类型解析相应的计算指标
	 * @param jo
	 * @param name
	 * @return
	 */
	public static BISumaryTarget parseTarget(JSONObject jo, String name, long userId) throws Exception{
		// A missing "cal_type" counts as 0, so such JSON parses as a formula target; any value
		// other than 0 or 1 returns null.
		int cal_type = 0;
		if(jo.has("cal_type")){
			cal_type = jo.getInt("cal_type");
		}
		switch(cal_type){
			case 0:
				BIFormulaCalculateTarget cal1 = new BIFormulaCalculateTarget();
				cal1.parseJSON(jo, userId);
				return cal1;
			case 1:
				BISumaryTarget cal = BIConfiguredCalculateTarget.parseTarget(jo, name, userId);
				return cal;
			default:
				return null;
		}
	}
	
	/**
	 * 计算子格子用到的指标
	 * @param targets
	 * @return
	 */
	public abstract List<BISumaryTarget> createCalculateUseTarget(BISumaryTarget[] targets);
	
	
}
