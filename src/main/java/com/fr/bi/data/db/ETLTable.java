/*
 * Describes a derived table built from a target data source: one grouping column is kept, each
 * selected column is repeated once per listed value of a distinguishing column, and the source's
 * remaining columns that are neither selected nor primary keys are carried through. The settings
 * come in through parseJSON or readXML and go out through createJSON or writeXML. parseJSON then
 * calls initLcfieldnames, which rebuilds the column layout in basicTable and the source indexes in
 * otherColumnsIndex. It then saves that layout as translation JSON and writes the connection
 * manager resource.
 */
package com.fr.bi.data.db;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.aconfig.BITableTranslater;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BIAbstractTableDefine;
import com.fr.bi.data.BITableConf;
import com.fr.bi.data.tabledatapackage.BIAbstractDataSource;
import com.fr.bi.data.tabledatapackage.BIDataSource;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.json.JSONTransform;
import com.fr.stable.StringUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ETLTable extends BIAbstractTableDefine implements JSONTransform {
	private static final long serialVersionUID = -8576278022044454230L;
	public static final String XML_TAG = "__FR_BI_ETL__";
	/**
	 * Source whose base table supplies the group, distinguishing and selected columns.
	 */
	private BIDataSource target_table;
	private String group_name;
	private String lc_name;
	/**
	 * Distinct values of the lc_name column, each paired with optional display text; their order
	 * fixes the order of the generated columns.
	 */
	private ArrayList<NameText> lc_value;
	private ArrayList<NameText> columns;
	/**
	 * Source-table indexes of the carried-through columns, in the same order as those columns
	 * appear in basicTable.
	 */
	private ArrayList<Integer> otherColumnsIndex;
	/**
	 * Derived column layout; not serialized by Java, and rebuilt by initLcfieldnames or from
	 * basic_column XML children.
	 */
	private transient BITable basicTable;

	/**
	 * Pairs a source name with display text; an empty text means the source name is shown.
	 */
	private class NameText {
		private String origin;
		private String originText;

		private NameText(String origin, String originText) {
			this.origin = origin;
			this.originText = originText;
		}

		private String getTransText() {
			return StringUtils.isEmpty(this.originText) ? this.origin : this.originText;
		}

		/**
		 * Element 0 is the origin and element 1 the text, the positions parseJSON reads back.
		 */
		private ArrayList<String> createList() {
			ArrayList<String> result = new ArrayList<String>();
			result.add(this.origin);
			result.add(this.originText);
			return result;
		}
	}

	public ETLTable() {
		// getDbName below returns XML_TAG no matter what is set, so this keeps the stored name in
		// line with it.
		setDbName(XML_TAG);
		otherColumnsIndex = new ArrayList<Integer>();
	}

	@Override
	public String getDbName() {
		return XML_TAG;
	}

	public BITable getBasicTable() {
		return basicTable;
	}

	public BIDataSource getTargetTable() {
		return target_table;
	}

	public String getGroupName() {
		return group_name;
	}

	public String getLcName() {
		return lc_name;
	}

	/**
	 * For each selected column, in list order, returns its index in the target's base table.
	 */
	public int[] getDimentionColumnsIndex() {
		int[] result = new int[columns.size()];
		BITable BITable = target_table.getBaseBITable();
		for (int i = 0; i < result.length; i++) {
			result[i] = BITable.getBIColumnIndex(columns.get(i).origin);
		}
		return result;
	}

	/**
	 * Maps each distinguishing value to its list position. A column type of 0 makes keys Doubles
	 * from Double.parseDouble, so a value that does not parse throws NumberFormatException. A
	 * duplicate origin keeps the later position.
	 */
	public Map<Object, Integer> getDistinctLcNameIndexMap() {
		int type = target_table.getBaseBITable().getBIColumn(lc_name).getType();
		Map<Object, Integer> result = new HashMap<Object, Integer>();
		boolean isnumeric = type == 0;
		for (int i = 0; i < lc_value.size(); i++) {
			String oValue = lc_value.get(i).origin;
			result.put(isnumeric ? Double.parseDouble(oValue) : oValue, i);
		}
		return result;
	}

	public ArrayList<Integer> getOtherColumnsIndex() {
		return otherColumnsIndex;
	}

	private void initLcfieldnames() {
		// basicTable is replaced before the null check, so an early return still leaves it as an
		// empty table.
		basicTable = new BITable(null, getTableName(), null);
		BITableTranslater trans = CubeEngineUtils.getTableTranslater2(getDbName(), getSchema(), getTableName());
		// 判断连接是否存在
		BITable BITable = this.target_table.getBaseBITable();
		// On this early return, otherColumnsIndex keeps its previous contents because it is only
		// reset below.
		if (BITable == null) {
			return;
		}
		BIColumn column = BITable.getBIColumn(group_name);
		// The group column is always added first, keeping its source type and size.
		basicTable.addColumn(new BIColumn(group_name, group_name, column.getType(), false, column.getColumnSize()));
		// 加入其他列
		Iterator<BIColumn> iter = BITable.getBIColumnIterator();
		otherColumnsIndex = new ArrayList<Integer>();
		while (iter.hasNext()) {
			BIColumn bicolumn = iter.next();
			if (!isColumnSelected(bicolumn.getColumnName()) && !bicolumn.isPrimaryKey()) {
				String cName = bicolumn.getColumnName();
				otherColumnsIndex.add(BITable.getBIColumnIndex(cName));
				basicTable.addColumn(new BIColumn(cName, trans.translateFieldName(cName), bicolumn.getType(), false, bicolumn.getColumnSize()));
			}
		}

		// Adds one column per selected column per value, outer loop over columns. For value ("A",
		// "Alpha") and column ("sales", "") the name is "A-sales" and the text "Alpha-sales". If
		// both texts are empty, rename equals name and the text becomes null.
		for (int i = 0; i < columns.size(); i++) {
			BIColumn bcolumn = BITable.getBIColumn(columns.get(i).origin);
			for (int j = 0; j < lc_value.size(); j++) {
				String name = lc_value.get(j).origin + "-" + columns.get(i).origin;
				String rename = lc_value.get(j).getTransText() + "-" + columns.get(i).getTransText();
				String text = ComparatorUtils.equals(rename, name) ? null : rename;

				BIColumn newcolumn = new BIColumn(name, text, bcolumn.getType(), false, bcolumn.getColumnSize());
				basicTable.addColumn(newcolumn);
			}
		}
	}

	/**
	 * True for the distinguishing column, the group column and any selected column; these are kept
	 * out of the carried-through set.
	 */
	private boolean isColumnSelected(String cname) {
		if (ComparatorUtils.equals(cname, lc_name)) {
			return true;
		}
		if (ComparatorUtils.equals(cname, group_name)) {
			return true;
		}
		for (NameText c : columns) {
			if (ComparatorUtils.equals(c.origin, cname)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void parseJSON(JSONObject jo) throws Exception {
		// Each key is optional, and an absent key leaves the earlier value. initLcfieldnames below
		// still needs target_table, columns and lc_value to be set, from this call or an earlier
		// one.
		if (jo.has("target_table")) {
			this.target_table = BIAbstractDataSource.createBIDataSource(jo.getJSONObject("target_table"));
		}
		if (jo.has("group_name")) {
			this.group_name = jo.getString("group_name");
		}
		if (jo.has("lc_name")) {
			this.lc_name = jo.getString("lc_name");
		}
		if(jo.has("table_name")) {
			this.setTableName(jo.getString("table_name"));
		}
		if (jo.has("columns")) {
			JSONArray columns = jo.getJSONArray("columns");
			this.columns = new ArrayList<NameText>();
			for (int i = 0; i < columns.length(); i++) {
				// Each entry is a two-element array [origin, text]; entries with an empty origin
				// are dropped.
				NameText nt = new NameText(columns.getJSONArray(i).getString(0), columns.getJSONArray(i).getString(1));
				if (!StringUtils.isEmpty(nt.origin)) {
					this.columns.add(nt);
				}
			}
		}
		if (jo.has("lc_values")) {
			JSONArray values = jo.getJSONArray("lc_values");
			this.lc_value = new ArrayList<NameText>();
			for (int i = 0; i < values.length(); i++) {
				NameText nt = new NameText(values.getJSONArray(i).getString(0), values.getJSONArray(i).getString(1));
				if (!StringUtils.isEmpty(nt.origin)) {
					this.lc_value.add(nt);
				}
			}
		}

		// 目标表一旦编辑了，就要更新待区分名
		initLcfieldnames();
		// 表中文化
		CubeEngineUtils.saveTranslaterJson(asJson4TableTranslater(this.getDbName()));
		FRContext.getCurrentEnv().writeResource(BIConnectionManager.getInstance());
	}

	// 字段中文化
	private JSONObject asJson4TableTranslater(String connection_name) throws JSONException {
		JSONObject tt = new JSONObject();
		tt.put("connection_name", connection_name)
				.put("schema_name", getSchema())
				.put("table_name", getTableName())
				.put("table_name_text", getTableName());
		JSONArray fields = new JSONArray();
		tt.put("translated_fields", fields);
		Iterator<BIColumn> iterator = this.basicTable.getBIColumnIterator();
		while (iterator.hasNext()) {
			JSONObject object = iterator.next().asJson4TableTranslater();
			fields.put(object);
		}
		return tt;
	}

	@Override
	public JSONObject createJSON() throws Exception {
		JSONObject jo = new JSONObject();
		// The target is written as its table key, using the translater looked up by the target's
		// own connection, schema and table name.
		BITableTranslater t = CubeEngineUtils.getTableTranslater2(this.target_table.getTableKey().getDbName(), this.target_table.getTableKey().getSchema(), this.target_table.getTableKey().getTableName());
		jo.put("target_table", this.target_table.getTableKey().createJSON(t));
		jo.put("table_name", this.getTableName());
		jo.put("group_name", this.group_name);
		jo.put("lc_name", this.lc_name);

		JSONArray lv = new JSONArray();
		int length = this.lc_value.size();
		for (int i = 0; i < length; i++) {
			lv.put(new JSONArray(this.lc_value.get(i).createList()));
		}
		jo.put("lc_values", lv);

		JSONArray cs = new JSONArray();
		length = this.columns.size();
		for (int i = 0; i < length; i++) {
			cs.put(new JSONArray(this.columns.get(i).createList()));
		}
		jo.put("columns", cs);
		return jo;
	}

	@Override
	public void readXML(XMLableReader reader) {
		// Called once per child node; lists are created lazily and appended in document order, so
		// values already held are kept.
		if (reader.isChildNode()) {
			String tagName = reader.getTagName();
			if (ComparatorUtils.equals(tagName, "group_lc")) {
				this.group_name = reader.getAttrAsString("group", StringUtils.EMPTY);
				this.lc_name = reader.getAttrAsString("lc", StringUtils.EMPTY);
				this.setTableName(reader.getAttrAsString("table_name", StringUtils.EMPTY));
			} else if (ComparatorUtils.equals(tagName, "BIAbstractTableDefine")) {
				BITableConf ttdSource = new BITableConf();
				reader.readXMLObject(ttdSource);
				this.target_table = BIAbstractDataSource.createBIDataSource(ttdSource);
			} else if (ComparatorUtils.equals(tagName, "lc_value")) {
				if (this.lc_value == null) {
					this.lc_value = new ArrayList<NameText>();
				}
				this.lc_value.add(new NameText(reader.getAttrAsString("origin", StringUtils.EMPTY), reader.getAttrAsString("text", StringUtils.EMPTY)));
			} else if (ComparatorUtils.equals(tagName, "column")) {
				if (this.columns == null) {
					this.columns = new ArrayList<NameText>();
				}
				this.columns.add(new NameText(reader.getAttrAsString("origin", StringUtils.EMPTY), reader.getAttrAsString("text", StringUtils.EMPTY)));
			} else if (ComparatorUtils.equals(tagName, "basic_column")) {
				// Rebuilds the layout from stored names only: type defaults to VARCHAR and size to
				// 255, and display text is not read.
				if (basicTable == null) {
					basicTable = new BITable(null, getTableName(), null);
				}
				BIColumn biColumn = new BIColumn();
				biColumn.setColumnName(reader.getAttrAsString("value", StringUtils.EMPTY));
				biColumn.setType(reader.getAttrAsInt("type", Types.VARCHAR));
				biColumn.setColumn_size(reader.getAttrAsInt("column_size", 255));
				basicTable.addColumn(biColumn);
			} else if (ComparatorUtils.equals(tagName, "other_c_index")) {
				int value = reader.getAttrAsInt("value", -1);
				// A missing value attribute reads as -1 and is skipped.
				if (value != -1) {
					this.otherColumnsIndex.add(value);
				}
			}
		}
	}

	@Override
	public void writeXML(XMLPrintWriter writer) {
		// Children are written in the tag names readXML recognizes, each list in its current
		// order.
		writer.startTAG(XML_TAG);
		if (this.target_table != null) {
			this.target_table.getTableKey().writeXML(writer);
		}
		writer.startTAG("group_lc");
		writer.attr("group", this.group_name).attr("lc", this.lc_name).attr("table_name", this.getTableName());
		writer.end();
		for (int i = 0; i < this.lc_value.size(); i++) {
			writer.startTAG("lc_value");
			NameText b = this.lc_value.get(i);
			writer.attr("origin", b.origin).attr("text", b.originText);
			writer.end();
		}
		for (int i = 0; i < this.columns.size(); i++) {
			writer.startTAG("column");
			NameText b = this.columns.get(i);
			writer.attr("origin", b.origin).attr("text", b.originText);
			writer.end();
		}
		Iterator<Integer> ite = this.otherColumnsIndex.iterator();
		while (ite.hasNext()) {
			writer.startTAG("other_c_index");
			writer.attr("value", ite.next().intValue());
			writer.end();
		}
		writer.end();
	}

	@Override
	public Object clone() {
		return super.clone();
	}
}
