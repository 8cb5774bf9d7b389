/*
 * Adds a computed column to an ETL table by evaluating a formula row by row. The formula is an
 * array of Blocks: target blocks name parent columns and become $-prefixed variables, and other
 * blocks are copied as literal text. writeSimpleIndex evaluates every row of the first parent's
 * generating table and writes typed results. createIncreaseInfo appends the result to each
 * incremental row instead. Settings round-trip through JSON and XML and are fingerprinted by an
 * md5 kept in the inherited field.
 */
package com.fr.bi.aconfig.etloprator;

import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.aconfig.BIETLBusiTable;
import com.fr.bi.aconfig.fieldrelation.BIFieldFormulaRelation;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.build.IncreaseResult;
import com.fr.bi.cube.engine.index.build.IndexedRowList;
import com.fr.bi.cube.engine.newio.NIOWriter;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.cube.engine.utils.BIMD5Utils;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.target.cal.BIFormulaCalculateTarget.Block;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.script.Calculator;
import com.fr.stable.StringUtils;
import com.fr.stable.UtilEvalError;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class BIFieldFormularOprator extends BIAddColumnOprator {
	public static final String XML_TAG = "BIFieldFormularOprator";
	/**
	 * Formula pieces in evaluation order; this stays null until the relation constructor,
	 * parseJSON or readXML sets it.
	 */
	private Block[] expression;

	private static final long serialVersionUID = -1675716963282566541L;

	public BIFieldFormularOprator() {
		
	}

	public BIFieldFormularOprator(BIFieldFormulaRelation relation) {
		this.expression = relation.getExpression();
		this.fieldName = relation.getFieldName();
		// The relation's column type is converted into the int code that writeSimpleIndex later
		// tests.
		this.columnType = BIBaseUtils.checkColumnTypeFromClass(relation.getColumnType());
		this.columnSize = relation.getColumnSize();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fr.bi.aconfig.etloprator.BIETLOprator#getXMLTAG()
	 */
	@Override
	public String getXMLTAG() {
		return XML_TAG;
	}

	@Override
	public JSONObject createJSON() throws Exception {
		// The type goes under "field_type" here but under "column_type" in XML, and tableName and
		// md5 are left out of the JSON.
		JSONObject jo = new JSONObject();
		jo.put("column_size", columnSize);
		jo.put("field_type", columnType);
		jo.put("expression", createBlockArray());
		jo.put("field_name", fieldName);
		return jo;
	}

	/**
	 * A null expression gives an empty array, and null blocks are skipped, so the output can hold
	 * fewer entries than the expression.
	 */
	private JSONArray createBlockArray() throws Exception {
		JSONArray ja = new JSONArray();

		if (expression != null) {
			for (int i = 0, len = expression.length; i < len; i++) {
				if (expression[i] != null) {
					ja.put(expression[i].createJSON());
				}
			}
		}
		return ja;
	}

	@Override
	public void parseJSON(JSONObject jo) throws Exception {
		// No defaults are given, so every key must be present. The expression is rebuilt with one
		// new Block per JSON entry.
		fieldName = jo.getString("field_name");
		columnType = jo.getInt("field_type");
		columnSize = jo.getInt("column_size");
		JSONArray ja = jo.getJSONArray("expression");
		expression = new Block[ja.length()];
		for (int i = 0, len = ja.length(); i < len; i++) {
			expression[i] = new Block();
			expression[i].parseJSON(ja.getJSONObject(i));
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fr.bi.aconfig.etloprator.BIETLOprator#createMD5Value()
	 */
	@Override
	public String createMD5Value() {
		// The value is computed once and cached. A failure resets it to empty, so the next call
		// tries again. For example, fieldName "total", size 10 and type 0 feed the digest as
		// "total", "10", "0", then the blocks' JSON text, so changing any of these changes the
		// hash.
		if (StringUtils.isEmpty(md5)) {
			try {
				MessageDigest messageDigest = BIMD5Utils.getMessageDigest();
				messageDigest.update(fieldName.getBytes());
				messageDigest.update(String.valueOf(columnSize).getBytes());
				messageDigest.update(String.valueOf(columnType).getBytes());
				messageDigest.update(createBlockArray().toString().getBytes());
				md5 = BIMD5Utils.getMD5String(messageDigest.digest());
			} catch (Exception e) {
				md5 = StringUtils.EMPTY;
				e.printStackTrace();
			}
		}
		return md5;
	}

	@Override
	public void readXML(XMLableReader reader) {
		// Only attribute reads are handled; otherwise the operator is left unchanged.
		if (reader.isAttr()) {
			this.tableName = reader.getAttrAsString("tableName", StringUtils.EMPTY);
			try {
				// A missing attribute defaults to "[]", which gives an empty expression. If
				// parsing fails midway, the exception is swallowed and later slots stay null.
				String expressionString = reader.getAttrAsString("expression", "[]");
				JSONArray ja = new JSONArray(expressionString);
				expression = new Block[ja.length()];
				for (int i = 0, len = ja.length(); i < len; i++) {
					expression[i] = new Block();
					expression[i].parseJSON(ja.getJSONObject(i));
				}
			} catch (Exception e) {
			}
			fieldName = reader.getAttrAsString("field_name", StringUtils.EMPTY);
			columnType = reader.getAttrAsInt("column_type", 0);
			columnSize = reader.getAttrAsInt("column_size", 0);
			// The stored md5 is read back, so createMD5Value returns it without recomputing unless
			// it is empty.
			this.md5 = reader.getAttrAsString("md5", StringUtils.EMPTY);
		}
	}

	@Override
	public void writeXML(XMLPrintWriter writer) {
		// These attribute names must stay in step with those readXML reads.
		writer.startTAG(XML_TAG);
		writer.attr("tableName", tableName);
		try {
			// If serialising the blocks throws, no expression attribute is written, and readXML
			// then falls back to an empty list.
			writer.attr("expression", createBlockArray().toString());
		} catch (Exception e) {
		}
		writer.attr("field_name", fieldName);
		writer.attr("column_size", columnSize);
		writer.attr("column_type", columnType);
		writer.attr("md5", md5);
		writer.end();
	}

	@Override
	public long writeSimpleIndex(NIOWriter[] writer, long lastRow, BIDataColumn[] dataColumns, int i,
			BIETLBusiTable table) {
		// 计算公式是纵向计算的,先把公式中的列取出来
		BIAbstractBusiTable parent = (BIAbstractBusiTable) table.getParents().get(0);
		CubeTable tableService = parent.getGeneratingTableIndex();

		// Example: the blocks [target "price", text "*", target "qty"] give "=$price*$qty", with
		// "$price" and "$qty" mapped to their column positions.
		StringBuffer sb = new StringBuffer("=");
		Map<String, Integer> columnIndexMap = new HashMap<String, Integer>();

		// 先把公式生成出来
		for (int j = 0, len = expression.length; j < len; j++) {
			Block block = expression[j];
			if (block.isTarget()) {
				String columnName = block.getValue();
				// An unknown column is reported and left out of the map, but its $name still goes
				// into the formula, so no value is bound to it.
				if (tableService.getColumnIndex(columnName) < 0) {
					System.out.println("未找到原始列：" + columnName);
				} else {
					columnIndexMap.put("$" + columnName, tableService.getColumnIndex(columnName));
				}
				sb.append("$" + columnName);
			} else {
				sb.append(block.getValue());
			}
		}
		String formula = sb.toString();
		// 获取行数
		long rowCount = tableService.getRowCount();

		// One Calculator serves all rows. Each row rebinds every mapped variable before
		// evaluating, overwriting the previous row's values.
		Calculator calculator = Calculator.createCalculator();
		// Only the first data column and writer are used, since exactly one column is added.
		BIDataColumn dataColumn = dataColumns[0];
		NIOWriter oWriter = writer[0];

		// column type codes: 3 date, 0 number, 1 string
		if (dataColumn.getType() == 3) {
			for (long r = 0; r < rowCount; r++) {
				Object value = getCalculatorValue(calculator, formula, tableService, columnIndexMap, r);
				// A result of the wrong kind, including the null from a failed evaluation, is
				// written as null rather than converted.
				if (!(value instanceof Date)) {
					value = null;
				}
				oWriter.add(r, value);
			}

		} else if (dataColumn.getType() == 0) {
			for (long r = 0; r < rowCount; r++) {
				Object value = getCalculatorValue(calculator, formula, tableService, columnIndexMap, r);
				if (!(value instanceof Number)) {
					value = null;
				}
				oWriter.add(r, value);
			}

		} else if (dataColumn.getType() == 1) {
			for (long r = 0; r < rowCount; r++) {
				Object value = getCalculatorValue(calculator, formula, tableService, columnIndexMap, r);
				// Any non-null result is stored as its toString text.
				oWriter.add(r, value != null ? value.toString() : null);
			}

		}
		// Saving and clearing happen after all rows are written, and also when no type code
		// matched, in which case nothing was added.
		if (oWriter != null) {
			oWriter.save();
			oWriter.clear();
		}

		return rowCount;
	}

	/**
	 * Binds each mapped variable to the parent's cell at row r, narrowing the row to int, then
	 * evaluates. A UtilEvalError is swallowed and gives null.
	 */
	private Object getCalculatorValue(Calculator calculator, String formula, CubeTable tableService,
			Map<String, Integer> columnIndexMap, long r) {
		for (Map.Entry<String, Integer> entry : columnIndexMap.entrySet()) {
			String fieldName = entry.getKey();
			Integer index = entry.getValue();
			if (index != null) {
				Object value = tableService.getRow(index, (int) r);
				calculator.set(fieldName, value);
			}
		}

		Object value = null;
		try {
			value = calculator.eval(formula);
		} catch (UtilEvalError e1) {
		}
		return value;
	}
	
	/**
	 * Same as the row-based version, but cells come from an in-memory row list by the parent's
	 * column position, as incremental rows need.
	 */
	private Object getCalculatorValue(Calculator calculator, String formula, ArrayList rowList,
			Map<String, Integer> columnIndexMap) {
		for (Map.Entry<String, Integer> entry : columnIndexMap.entrySet()) {
			String fieldName = entry.getKey();
			Integer index = entry.getValue();
			if (index != null) {
				Object value = rowList.get(index);
				calculator.set(fieldName, value);
			}
		}

		Object value = null;
		try {
			value = calculator.eval(formula);
		} catch (UtilEvalError e) {
		}
		return value;
	}
	
	@Override
	public IncreaseResult createIncreaseInfo(Map<BITableKey, IncreaseResult> lastSuccessParents,
			BIETLBusiTable table) {
		// Rebuilds the same formula and column map as writeSimpleIndex, but detects a missing
		// column with contains.
		BIAbstractBusiTable parent = (BIAbstractBusiTable) table.getParents().get(0);
		CubeTable tableService = parent.getGeneratingTableIndex();

		StringBuffer sb = new StringBuffer("=");
		Map<String, Integer> columnIndexMap = new HashMap<String, Integer>();

		// 先把公式生成出来
		for (int j = 0, len = expression.length; j < len; j++) {
			Block block = expression[j];
			if (block.isTarget()) {
				String columnName = block.getValue();
				if (!tableService.contains(columnName)) {
					System.out.println("未找到原始列：" + columnName);
				} else {
					columnIndexMap.put("$" + columnName, tableService.getColumnIndex(columnName));
				}
				sb.append("$" + columnName);
			} else {
				sb.append(block.getValue());
			}
		}
		String formula = sb.toString();
		
		IncreaseResult result = new IncreaseResult();
		// The last successful result is looked up by the first parent's table key, and its row
		// indexes are copied unchanged.
		IncreaseResult parentResult = lastSuccessParents.get(((BIAbstractBusiTable) table.getParents().get(0)).createTableKey());
		HashSet<Integer> parentRowIndexes = parentResult.getRowIndexes();
		Map<Integer, IndexedRowList> map = parentResult.getKeyedEntries();
		List<IndexedRowList> parentList = parentResult.getEntries();
		for (Integer index : parentRowIndexes) {
			result.addRowIndex(index);
		}
		Calculator calculator = Calculator.createCalculator();

		Iterator<Entry<Integer, IndexedRowList>> iterator = map.entrySet().iterator();
		for(; iterator.hasNext();) {
			Entry<Integer, IndexedRowList> next = iterator.next();
			int key =next.getKey();
			IndexedRowList value = next.getValue();
			ArrayList<Object> list = new ArrayList<Object>();
			list.addAll(value.getRows());
			// Evaluation runs on the copied parent cells before the result is appended, so mapped
			// positions still match parent columns. The result becomes the row's last cell, and
			// the row keeps its key and index.
			list.add(getCalculatorValue(calculator, formula, list, columnIndexMap));
			result.putEntry(key, new IndexedRowList(value.getIndex(), list));
		}
		
		// Unkeyed entries get the same treatment and are added in their original order.
		for(IndexedRowList list :  parentList) {
			ArrayList<Object> rows = new ArrayList<Object>();
			rows.addAll(list.getRows());
			rows.add(getCalculatorValue(calculator, formula, rows, columnIndexMap));
			result.addEntry(new IndexedRowList(list.getIndex(), rows));
		}
		return result;
	}
	
	@Override
	public boolean supportIncrease() {
		// Overrides the base default of false, declaring incremental support for this operator.
		return true;
	}
}
