/*
 * Formula-based filter. Its expression is a Block array parsed from JSON, and the same blocks are
 * written back by createJSON for XML persistence under the "FormulaFilter" tag.
 * createCalculatorFormulaContent turns the blocks into a formula string for one result node by
 * putting in the numeric values of the referenced targets. Building the filter index is left to
 * the table index that CubeIndexManager returns for the table key, and this filter is passed along
 * to it.
 */
package com.fr.bi.report.data.target.filter;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.target.cal.BIFormulaCalculateTarget.Block;
import com.fr.fs.control.UserControl;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.script.Calculator;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FormulaFilter implements TargetFilter, Serializable{
	private static String XML_TAG = "FormulaFilter";
	private static final long serialVersionUID = 5615839692061360681L;
	private Block[] expression;
	private static Calculator calculator = Calculator.createCalculator();

    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(expression);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		
		if (getClass() != obj.getClass()) {
			return false;
		}
		FormulaFilter other = (FormulaFilter) obj;
		if (!ComparatorUtils.equals(expression,other.expression)) {
			return false;
		}
		return true;
	}

	@Override
	public void parseJSON(JSONObject jo, long userId) throws Exception {
		// Without "expression", the array keeps its previous value, which is null on a new object.
		if(jo.has("expression")){
			JSONArray ja = jo.getJSONArray("expression");
			expression = new Block[ja.length()];
			for(int i=0;i<expression.length;i++){
				expression[i] = new Block();
				expression[i].parseJSON(ja.getJSONObject(i));
			}
		}
	}

	@Override
	public JSONObject createJSON() throws Exception {
		JSONObject jo = new JSONObject();
		// A null or empty expression writes an object with no "expression" key, and parsing that
		// object back leaves expression unset.
		if(expression != null && expression.length>0){
			JSONArray ja = new JSONArray();
			int length = expression.length;
			for(int i=0;i<length;i++){
				ja.put(expression[i].createJSON());
			}
			jo.put("expression", ja);
		}
		return jo;
	}

	public void readXML(XMLableReader reader) {
		// Accepts either the "FormulaFilter" tag or "value"; parse errors are printed and not
		// rethrown.
		if(reader.getTagName().equals(XML_TAG) || reader.getTagName().equals("value")){
			try {
				parseJSON(new JSONObject(reader.getAttrAsString("value", "")), UserControl.getInstance().getSuperManagerID());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void writeXML(XMLPrintWriter writer) {
		writer.startTAG(XML_TAG);
		try {
			writer.attr("value",this.createJSON().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		writer.end();
	}

	/**
	 * Builds a formula string that starts with "=". Text blocks are appended verbatim, and target
	 * blocks are replaced by the node's summary value looked up through map. A missing key or a
	 * null value appends 0. Example: blocks A, "+", B with A = 3 and B not in map give "=3.0+0".
	 */
	private String createCalculatorFormulaContent(Node n, Map<String ,TargetGettingKey> map){
		StringBuffer sb = new StringBuffer(); 
		sb.append("=");
		int length = expression.length;
		for(int i=0;i<length;i++){
			Block block = expression[i];
			if(block.isTarget()){
				TargetGettingKey key = map.get(block.getValue());
				if(key == null){
					sb.append(0);
				}else{
					Number target = (Number)n.getSumaryValue(key);
					if(target instanceof Number){
						sb.append(target.doubleValue());
					} else {
						sb.append(0);
					}
				}
			}else{
				sb.append(block.getValue());
			}
		}
		return sb.toString();
	}

	@Override
	public GroupValueIndex createFilterIndex(BITableKey key) {
		// The table index for key computes the index itself, using this filter's expression.
		return CubeIndexManager.getInstance().getTableIndex(key).getFormulaFilterIndex(this);
	}

	public Block[] getExpression() {
		return expression;
	}

	@Override
	public GroupValueIndex createFilterIndex(ColumnKey[] cks, BITableKey key) {
		// This filter builds no relation-based index; the method always returns null.
		return null;
	}

	@Override
	public void createParaSet(HashMap<String, TargetFilter> map) {
		
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
