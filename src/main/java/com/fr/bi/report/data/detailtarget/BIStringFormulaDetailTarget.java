/*
 * Produces a detail-table column whose value comes from evaluating a formula built at run time.
 * parseJSON fills the expression blocks from the "expression" array. For each row,
 * createDetailValue turns those blocks into a formula string starting with "=", splices in the
 * values of referenced columns from the row's dimension map, and evaluates it with the supplied
 * Calculator. createViewDimentions and isReady4Calculate walk the same blocks: the first pulls
 * referenced columns into view, and the second holds back evaluation until each referenced column
 * has a value. useGroup returns false, while the comparator, summary key, table and group getter
 * methods return null.
 */
package com.fr.bi.report.data.detailtarget;

import com.fr.bi.cube.engine.index.collection.CubeIndexGetter;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.target.cal.BIFormulaCalculateTarget;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.script.Calculator;
import com.fr.stable.UtilEvalError;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BIStringFormulaDetailTarget extends BIDimensionDetailTarget implements BIDetailTarget {
	/**
	 * Ordered formula pieces: target blocks name another column, and the rest are literal formula
	 * text. Stays null when the JSON has no "expression" key, yet formula building,
	 * createViewDimentions and isReady4Calculate all iterate it.
	 */
	private BIFormulaCalculateTarget.Block[] expression;
	private transient HashSet<String> parameters = new HashSet<String>();
	private int sortType = 3;// 排序方式

	public BIStringFormulaDetailTarget() {

	}

	@Override
	public void parseJSON(JSONObject jo, long userId) throws Exception {
		super.parseJSON(jo, userId);
		if (jo.has("expression")) {
			JSONArray ja = jo.getJSONArray("expression");
			expression = new BIFormulaCalculateTarget.Block[ja.length()];
			for (int i = 0; i < expression.length; i++) {
				expression[i] = new BIFormulaCalculateTarget.Block();
				expression[i].parseJSON(ja.getJSONObject(i));
			}
		}
	}

	/**
	 * Concatenates the blocks in order after a leading "=". Example: blocks [target "a", literal
	 * "+1"] with a=5 in the map give "=5+1".
	 */
	private String createCalculatorFormula(Map<String, Object> dimensionMap) {
		StringBuffer sb = new StringBuffer();
		sb.append("=");
		for (int i = 0, len = expression.length; i < len; i++) {
			BIFormulaCalculateTarget.Block block = expression[i];
			if (block.isTarget()) {
				// present values are inserted as text; a missing value becomes empty text
				Object value = dimensionMap.get(block.getValue());
				if(value != null){
					sb.append(value.toString());
				} else {
					sb.append("");
				}
			} else {
				sb.append(block.getValue());
			}
		}
		return sb.toString();
	}

	@Override
	public boolean useGroup() {
		return false;
	}

	@Override
	public ColumnKey createSumaryKey() {
		return null;
	}

	@Override
	public Object createDetailValue(ColumnKey ck, Integer row, Map<String, Object> dimensionMap,
			Calculator calculator) {
		// A formula the Calculator cannot evaluate has its error printed, and the cell gets null
		// instead of failing the row.
		try {
			return calculator.eval(createCalculatorFormula(dimensionMap));
		} catch (UtilEvalError e) {
			e.printStackTrace();
		}
		return null;
	}


	@Override
	public void calculateUsedRelations(Set<ColumnFieldKey> relations) {
		
	}

	@Override
	public void clearGroup() {
		
	}

	@Override
	public int getSortType() {
		return sortType;
	}

	@Override
	public Comparator createCompactor() {
		return null;
	}

	@Override
	public BITableKey getTable() {
		return null;
	}

	@Override
	public boolean isCalculateTarget() {
		return true;
	}

	@Override
	public void createViewDimentions(ArrayList<String> viewDimensions, BIDetailTarget[] target) {
		// Adds this column's own name once, then recurses into each referenced column found among
		// the targets so that its inputs become view dimensions too.
		if (!viewDimensions.contains(getName())) {
			viewDimensions.add(getName());
		}
		for (int i = 0; i < expression.length; i++) {
			if(expression[i].isTarget()) {
				BIDetailTarget t = CubeEngineUtils.findDimensionByName(expression[i].getValue(), target);
				if(t != null) {
					t.createViewDimentions(viewDimensions, target);
				}
			}
		}
		
	}

	@Override
	public boolean isReady4Calculate(Map<String, Object> map) {
		boolean isReady4Calculate = true;
		// Checks every target block without stopping early; one null value is enough to return
		// false. With no target blocks the result is true.
		for (int i = 0; i < expression.length; i++) {
			if(expression[i].isTarget()) {
				if(map.get(expression[i].getValue()) == null) {
					isReady4Calculate = false;
				}
			}
		}
		return isReady4Calculate;
	}

	@Override
	public CubeIndexGetter createGroupValueMapGetter(BITableKey rootKey) {
		return null;
	}

	@Override
	public Object createShowValue(Map<String, Object>  columnMap) {
		// Reads the value already stored under this column's name rather than evaluating the
		// formula again.
		return columnMap.get(getName());
	}

}
