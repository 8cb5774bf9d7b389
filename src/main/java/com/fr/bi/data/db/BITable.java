/*
 * Keeps a source table's schema, name, alias and its columns in the order they were added. Lookups
 * by name scan that list, and asJson4TableTranslater turns the whole table into the translation
 * entry that BIBaseUtils.addTranslationCount reads.
 */
package com.fr.bi.data.db;

import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A source table's columns in order.
 */
public class BITable implements Serializable {
	private static final long serialVersionUID = 2409212937432361829L;

	private String schema;
	private String tableName;
	private String alias;
	private List<BIColumn> columns = new ArrayList<BIColumn>();

	public BITable(String schema, String tableName, String alias) {
		this.schema = schema;
		this.tableName = tableName;
		this.alias = alias;
	}

	public void addColumn(BIColumn column) {
		columns.add(column);
	}

	public BIColumn getBIColumn(int index) {
		// Positions start at 0; an index out of range throws IndexOutOfBoundsException from the
		// list.
		return columns.get(index);
	}

	/**
	 * null when no column has the name.
	 */
	public BIColumn getBIColumn(String name) {
		int index = getBIColumnIndex(name);
		return index < 0 ? null : columns.get(index);
	}

	public int getBIColumnIndex(String name) {
		// A linear scan that returns the first match, so with duplicate names the later columns
		// are never found by name; -1 when none matches.
		for (int i = 0; i < columns.size(); i++) {
			if (ComparatorUtils.equals(columns.get(i).getColumnName(), name)) {
				return i;
			}
		}
		return -1;
	}

	public Iterator<BIColumn> getBIColumnIterator() {
		return columns.iterator();
	}

	public int getBIColumnLength() {
		return columns.size();
	}

	/**
	 * Translation entry in the form BIConnectionManager.saveTableTranslaterByJson reads.
	 */
	public JSONObject asJson4TableTranslater(String connectionName) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("connection_name", connectionName).put("table_name", tableName);
		// The schema and alias keys are left out when null, but translated_fields is always
		// present, and empty for a table without columns.
		if (schema != null) {
			jo.put("schema_name", schema);
		}
		if (alias != null) {
			jo.put("table_name_text", alias);
		}
		JSONArray fields = new JSONArray();
		for (BIColumn column : columns) {
			fields.put(column.asJson4TableTranslater());
		}
		jo.put("translated_fields", fields);
		return jo;
	}
}
