/*
 * Gives its subclasses one shared life cycle. The configuration JSON serves as the JSON form and,
 * as a string attribute, as the XML form, and the md5 hashes the tag together with that JSON.
 * writeSimpleIndex asks createRows for every result row and passes them to write, which fills the
 * output writers one column at a time. The static helpers read parent indexes and tables, copy
 * column definitions and turn values into text, so subclasses can compare whole numbers across
 * types.
 */
package com.fr.bi.aconfig.etloprator;

import com.fr.bi.aconfig.BIETLBusiTable;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.newio.NIOWriter;
import com.fr.bi.cube.engine.util.write.DateRangeWriter;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.db.BIColumn;
import com.fr.bi.data.db.BITable;
import com.fr.bi.cube.engine.utils.BIMD5Utils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.security.MessageDigest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base of the operators that make a whole table from their parents' rows. The configuration is
 * the operator's JSON; XML keeps it as an attribute.
 */
abstract class BITableETLOprator extends BICreateNewTableETLOprator {
	/**
	 * It starts as an empty object, so subclasses can call config.has before anything is parsed.
	 */
	protected JSONObject config = new JSONObject();

	@Override
	public String getXMLTAG() {
		// The tag is the subclass's simple name, and BIETLJSONCreator stores this tag as etl_type.
		// Renaming a subclass therefore changes its stored tag.
		return getClass().getSimpleName();
	}

	@Override
	public JSONObject createJSON() throws Exception {
		// The live config object is returned, and parseJSON keeps the object it is given, so later
		// edits to either object act on this operator.
		return config;
	}

	@Override
	public void parseJSON(JSONObject jo) throws Exception {
		config = jo;
	}

	@Override
	public String createMD5Value() {
		// The digest is built once, while md5 is empty, so an md5 read from XML is kept even if
		// config has changed since.
		if (StringUtils.isEmpty(md5)) {
			MessageDigest messageDigest = BIMD5Utils.getMessageDigest();
			messageDigest.update(getXMLTAG().getBytes());
			messageDigest.update(config.toString().getBytes());
			md5 = BIMD5Utils.getMD5String(messageDigest.digest());
		}
		return md5;
	}

	@Override
	public void readXML(XMLableReader reader) {
		if (reader.isAttr()) {
			this.tableName = reader.getAttrAsString("tableName", StringUtils.EMPTY);
			this.md5 = reader.getAttrAsString("md5", StringUtils.EMPTY);
			try {
				// Parse failures are ignored, which leaves the previous config in place.
				parseJSON(new JSONObject(reader.getAttrAsString("config", "{}")));
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void writeXML(XMLPrintWriter writer) {
		writer.startTAG(getXMLTAG()).attr("tableName", tableName).attr("config", config.toString()).attr("md5", md5).end();
	}

	@Override
	public long writeSimpleIndex(NIOWriter[] writer, long lastRow, BIDataColumn[] dataColumns, int i, BIETLBusiTable table) {
		return write(writer, createRows(table));
	}

	/**
	 * The result rows, their values in the order of createBITable's columns.
	 */
	abstract List<Object[]> createRows(BIETLBusiTable table);

	static CubeTable parentIndex(BIETLBusiTable table, int index) {
		return table.getParents().get(index).getGeneratingTableIndex();
	}

	static BITable parentTable(BIETLBusiTable table, int index) {
		return table.getParents().get(index).getBiTable();
	}

	/**
	 * The named columns of a parent index, one array per row; a missing column gives nulls.
	 */
	static List<Object[]> read(CubeTable index, List<String> names) {
		int[] cols = new int[names.size()];
		for (int c = 0; c < cols.length; c++) {
			// A null name gives -1, so that column is null in every row.
			cols[c] = names.get(c) == null ? -1 : index.getColumnIndex(names.get(c));
		}
		long count = index.getRowCount();
		List<Object[]> rows = new ArrayList<Object[]>();
		// Every row of the index is loaded into memory before any subclass logic runs.
		for (int r = 0; r < count; r++) {
			Object[] row = new Object[cols.length];
			for (int c = 0; c < cols.length; c++) {
				row[c] = cols[c] < 0 ? null : index.getRow(cols[c], r);
			}
			rows.add(row);
		}
		return rows;
	}

	static List<String> columnNames(BITable table) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < table.getBIColumnLength(); i++) {
			names.add(table.getBIColumn(i).getColumnName());
		}
		return names;
	}

	static BIColumn copy(BIColumn column, String name) {
		// Only the type and size carry over to the new name.
		return new BIColumn(name, null, column.getType(), false, column.getColumnSize());
	}

	/**
	 * Writes column c of every row to writer c and returns the row count.
	 */
	static long write(NIOWriter[] writers, List<Object[]> rows) {
		for (int c = 0; c < writers.length; c++) {
			if (writers[c] == null) {
				continue;
			}
			for (int r = 0; r < rows.size(); r++) {
				Object[] row = rows.get(r);
				// If a row is shorter than the writer array, the columns past its end are written
				// as null.
				Object value = c < row.length ? row[c] : null;
				// a parent's date column is read back as its epoch-millisecond long
				writers[c].add(r, writers[c] instanceof DateRangeWriter && value instanceof Long ? new Date((Long) value) : value);
			}
			// Each writer is saved and cleared only after all of its rows have been added.
			writers[c].save();
			writers[c].clear();
		}
		return rows.size();
	}

	/**
	 * Text of a value, whole numbers without a decimal part.
	 */
	static String text(Object value) {
		// For example, 3.0 and Integer 3 both give "3", and 2.5 gives "2.5". Infinity and NaN keep
		// their toString.
		if (value instanceof Number && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue())
				&& !Double.isInfinite(((Number) value).doubleValue())) {
			return String.valueOf(((Number) value).longValue());
		}
		return value == null ? null : value.toString();
	}

	static List<String> strings(JSONArray ja) throws Exception {
		List<String> list = new ArrayList<String>();
		// A null array gives an empty list.
		for (int i = 0; ja != null && i < ja.length(); i++) {
			list.add(ja.getString(i));
		}
		return list;
	}
}
