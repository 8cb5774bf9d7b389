/*
 * Formula-based calculated target. parseJSON turns the "expression" array into Block items, where
 * each block is either a target name or literal formula text. createSumaryKey hands these blocks,
 * the target's name and the shared target map to a formula key. createCalculateUseTarget resolves
 * the referenced target names against a given array of targets.
 */
package com.fr.bi.report.data.target.cal;

import com.fr.bi.cube.engine.calculator.key.BITargetKey;
import com.fr.bi.cube.engine.calculator.key.cal.BIFormulaCalculatorTargetKey;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.json.JSONTransform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BIFormulaCalculateTarget extends BICalculateTarget{
	
	private Block[] expression;
	
	@Override
	public void parseJSON(JSONObject jo, long userId) throws Exception {
		super.parseJSON(jo, userId);
		// Without an "expression" key the array keeps its previous value, which is null on a new
		// object; createCalculateUseTarget reads expression.length and so needs it set.
		if(jo.has("expression")){
			JSONArray ja = jo.getJSONArray("expression");
			expression = new Block[ja.length()];
			for(int i=0;i<expression.length;i++){
				expression[i] = new Block();
				expression[i].parseJSON(ja.getJSONObject(i));
			}
		}
		
	}
	
	/**
	 * 通过TargetKey创建统计指标
	 * @return
	 */
	@Override
	public BITargetKey createSumaryKey() {
		// targetMap must already be set through setTargetMap, because it is passed into the key as
		// it stands.
		return new BIFormulaCalculatorTargetKey(expression, getName(), targetMap);
	}

	@Override
	public List<BISumaryTarget> createCalculateUseTarget(BISumaryTarget[] targets) {
		List<BISumaryTarget> list = new ArrayList<BISumaryTarget>();
		int length = expression.length;
		for(int i=0;i<length;i++){
			// Only target blocks are looked up, and literal text blocks are skipped. Names not
			// found in targets are dropped, and a name used twice is added twice.
			if(expression[i]!=null && expression[i].isTarget){
				BISumaryTarget t = CubeEngineUtils.findDimensionByName(expression[i].getValue(), targets);
				if(t!=null){
					list.add(t);
				}
			}
		}
		return list;
	}
	
	public static class Block implements JSONTransform, Serializable{
		private static final long serialVersionUID = 3509571851225051774L;
		private boolean isTarget;
		private String value;
		
		@Override
		public void parseJSON(JSONObject jo) throws Exception {
			// The JSON flag "isBlock" feeds isTarget; missing keys leave the defaults false and
			// null, which makes the block literal text.
			if(jo.has("isBlock")){
				isTarget = jo.getBoolean("isBlock");
			}
			if(jo.has("value")){
				value = jo.getString("value");
			}
		}

		public JSONObject createJSON() throws Exception {
			JSONObject jo = new JSONObject();
			jo.put("isBlock", isTarget);
			jo.put("value", value);
			return jo;
		}

		public String getValue() {
			return value;
		}
		
		public boolean isTarget(){
			return isTarget;
		}
		
	}
	
}
