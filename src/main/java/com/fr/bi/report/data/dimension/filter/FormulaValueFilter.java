/*
 * Filters result-tree nodes by a formula held as a sequence of blocks parsed from the JSON
 * "expression" array. For each node, target blocks are replaced by the node's summary value for
 * that target and other blocks are copied as text. The resulting string is evaluated by one
 * Calculator shared by all instances, and the node is shown only when the result is Boolean TRUE.
 */
package com.fr.bi.report.data.dimension.filter;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.target.cal.BIFormulaCalculateTarget.Block;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.script.Calculator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 公式过滤："expression"里的指标换成节点上的值，公式结果为true的节点显示。
 */
public class FormulaValueFilter implements ResultFilter {

	private static Calculator calculator = Calculator.createCalculator();
	/**
	 * Starts empty, so without "expression" the built formula is just "=" and getUsedTargets
	 * returns an empty list.
	 */
	private Block[] expression = new Block[0];

	@Override
	public void parseJSON(JSONObject jo) throws Exception {
		if (jo.has("expression")) {
			JSONArray ja = jo.getJSONArray("expression");
			expression = new Block[ja.length()];
			for (int i = 0; i < expression.length; i++) {
				expression[i] = new Block();
				expression[i].parseJSON(ja.getJSONObject(i));
			}
		}
	}

	@Override
	public List<String> getUsedTargets() {
		List<String> usedTargets = new ArrayList<String>();
		for (int i = 0; i < expression.length; i++) {
			if (expression[i].isTarget()) {
				usedTargets.add(expression[i].getValue());
			}
		}
		return usedTargets;
	}

	@Override
	public boolean showNode(BIDimension dim, Node node, Map<String, TargetGettingKey> target_gettings) {
		try {
			// Any exception or error during evaluation hides the node, as does a result that is
			// not a Boolean.
			return Boolean.TRUE.equals(calculator.evalValue(createCalculatorFormulaContent(node, target_gettings)));
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * 指标块换成节点上该指标的值，没有值为0
	 */
	private String createCalculatorFormulaContent(Node n, Map<String, TargetGettingKey> map) {
		StringBuffer sb = new StringBuffer();
		sb.append("=");
		// For example, target block "sales" with value 250 followed by text blocks ">" and "100"
		// gives "=250.0>100". A target missing from the map, or one with no value, is written as
		// 0.0.
		for (int i = 0; i < expression.length; i++) {
			Block block = expression[i];
			if (block.isTarget()) {
				TargetGettingKey key = map == null ? null : map.get(block.getValue());
				Number value = key == null ? null : n.getSumaryValue(key);
				sb.append(value == null ? 0 : value.doubleValue());
			} else {
				sb.append(block.getValue());
			}
		}
		return sb.toString();
	}
}
