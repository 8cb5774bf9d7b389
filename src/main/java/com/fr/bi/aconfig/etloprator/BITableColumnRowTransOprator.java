/*
 * Takes group_name and lc_name from the configuration, plus two pair lists, columns and lc_values.
 * createBITable and createRows must give the same column order: the group column, then the
 * remaining parent columns, then each listed column once per lc value. createRows groups the
 * parent rows in first-seen order and fills each group's pivot slots. doTrans saves display names
 * for the generated columns, built from the text half of each pair.
 */
package com.fr.bi.aconfig.etloprator;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.aconfig.BIETLBusiTable;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.db.BIColumn;
import com.fr.bi.data.db.BITable;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns rows into columns (the ETL table's settings): one row per value of group_name; the other
 * columns of the parent come from the group's first row; each column of "columns" becomes one
 * column per value of lc_values, named "lcValue-column", holding the value of the row whose lc_name
 * field has that value.
 */
public class BITableColumnRowTransOprator extends BITableETLOprator {

	public BITableColumnRowTransOprator() {
	}

	/**
	 * A missing or unreadable key gives null, and read then treats a null name as a missing
	 * column.
	 */
	private String get(String key) {
		try {
			return config.has(key) ? config.getString(key) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * [origin, text] pairs of a key, empty origins left out.
	 */
	private List<String[]> pairs(String key) {
		List<String[]> pairs = new ArrayList<String[]>();
		try {
			JSONArray ja = config.has(key) ? config.getJSONArray(key) : new JSONArray();
			for (int i = 0; i < ja.length(); i++) {
				JSONArray pair = ja.getJSONArray(i);
				String text = pair.length() > 1 ? pair.getString(1) : null;
				if (StringUtils.isNotEmpty(pair.getString(0))) {
					// An empty text falls back to the origin, so ["A"] and ["A",""] both give
					// {"A","A"}.
					pairs.add(new String[]{pair.getString(0), StringUtils.isEmpty(text) ? pair.getString(0) : text});
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return pairs;
	}

	private List<String> otherColumns(BITable parent) {
		List<String> selected = new ArrayList<String>();
		selected.add(get("lc_name"));
		selected.add(get("group_name"));
		for (String[] column : pairs("columns")) {
			selected.add(column[0]);
		}
		List<String> others = new ArrayList<String>();
		for (int i = 0; i < parent.getBIColumnLength(); i++) {
			BIColumn column = parent.getBIColumn(i);
			// Primary-key columns are left out along with the lc, group and pivoted columns.
			if (!selected.contains(column.getColumnName()) && !column.isPrimaryKey()) {
				others.add(column.getColumnName());
			}
		}
		return others;
	}

	@Override
	public BITable createBITable(BIETLBusiTable table) {
		BITable parent = parentTable(table, 0);
		BITable result = new BITable(null, getTableName(), null);
		result.addColumn(copy(parent.getBIColumn(get("group_name")), get("group_name")));
		for (String name : otherColumns(parent)) {
			result.addColumn(copy(parent.getBIColumn(name), name));
		}
		for (String[] column : pairs("columns")) {
			for (String[] lc : pairs("lc_values")) {
				// With columns [qty, price] and lc_values [Q1, Q2], the order is Q1-qty, Q2-qty,
				// Q1-price, Q2-price. This matches the slot formula in createRows.
				result.addColumn(copy(parent.getBIColumn(column[0]), lc[0] + "-" + column[0]));
			}
		}
		return result;
	}

	@Override
	List<Object[]> createRows(BIETLBusiTable table) {
		List<String> others = otherColumns(parentTable(table, 0));
		List<String[]> columns = pairs("columns");
		List<String> lcValues = new ArrayList<String>();
		for (String[] lc : pairs("lc_values")) {
			lcValues.add(lc[0]);
		}
		List<String> names = new ArrayList<String>();
		names.add(get("group_name"));
		names.addAll(others);
		names.add(get("lc_name"));
		for (String[] column : columns) {
			names.add(column[0]);
		}
		// In each row read, the group is at 0, the other columns are at 1 to base-1, lc_name is at
		// base, and the pivoted columns follow.
		int base = 1 + others.size();
		Map<String, Object[]> groups = new LinkedHashMap<String, Object[]>();
		for (Object[] row : read(parentIndex(table, 0), names)) {
			String group = text(row[0]);
			Object[] out = groups.get(group);
			if (out == null) {
				// The group and other columns come from the group's first row only. Later rows
				// fill pivot slots and nothing else.
				out = new Object[base + columns.size() * lcValues.size()];
				System.arraycopy(row, 0, out, 0, base);
				groups.put(group, out);
			}
			// A row whose lc_name text matches no lc value is ignored. A later row with the same
			// group and lc value overwrites the earlier one's slots.
			int lc = lcValues.indexOf(text(row[base]));
			if (lc >= 0) {
				for (int c = 0; c < columns.size(); c++) {
					// For example, with base 3 and two lc values, column c=1 at lc=0 goes to slot
					// 3+1*2+0=5.
					out[base + c * lcValues.size() + lc] = row[base + 1 + c];
				}
			}
		}
		return new ArrayList<Object[]>(groups.values());
	}

	/**
	 * Saves the display names of the new columns ("lcText-columnText") for the ETL table.
	 */
	public void doTrans(BIETLBusiTable table) {
		try {
			JSONArray fields = new JSONArray();
			for (String[] column : pairs("columns")) {
				for (String[] lc : pairs("lc_values")) {
					fields.put(new JSONObject().put("field_name", lc[0] + "-" + column[0]).put("field_name_text", lc[1] + "-" + column[1]));
				}
			}
			// The translation is stored under a fixed connection name, with the table name
			// doubling as its display name. The connection manager resource is then written out.
			CubeEngineUtils.saveTranslaterJson(new JSONObject().put("connection_name", "__FR_BI_ETL__")
					.put("table_name", table.getName()).put("table_name_text", table.getName()).put("translated_fields", fields));
			FRContext.getCurrentEnv().writeResource(BIConnectionManager.getInstance());
		} catch (Exception e) {
			// Failures are logged and not thrown, so the ETL table still stands without the
			// display names.
			FRContext.getLogger().error(e.getMessage(), e);
		}
	}
}
