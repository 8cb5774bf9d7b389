/*
 * Builds a union table: createBITable declares one column per fields entry, and createRows appends
 * every parent's rows in parent order. For parent p it reads the name at position p + 1 of each
 * entry.
 */
package com.fr.bi.aconfig.etloprator;

import com.fr.bi.aconfig.BIETLBusiTable;
import com.fr.bi.data.db.BIColumn;
import com.fr.bi.data.db.BITable;
import com.fr.json.JSONArray;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts the rows of all parents under each other. Each entry of "fields" is
 * [result name, field of parent 0, field of parent 1, ...]; an empty or missing field gives null.
 */
public class BITableUnionOprator extends BITableETLOprator {

	public BITableUnionOprator() {
	}

	private List<List<String>> fields() {
		List<List<String>> fields = new ArrayList<List<String>>();
		try {
			JSONArray ja = config.has("fields") ? config.getJSONArray("fields") : new JSONArray();
			for (int i = 0; i < ja.length(); i++) {
				fields.add(strings(ja.getJSONArray(i)));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return fields;
	}

	@Override
	public BITable createBITable(BIETLBusiTable table) {
		BITable result = new BITable(null, getTableName(), null);
		for (List<String> field : fields()) {
			BIColumn column = null;
			// The type comes from the first parent, in order, that has the named column. E.g.
			// ["amount", "a", "b"] checks parent 0 for a, then parent 1 for b, and falls back to
			// VARCHAR 255 when neither exists or the parents run out.
			for (int p = 1; p < field.size() && column == null && p <= table.getParents().size(); p++) {
				column = parentTable(table, p - 1).getBIColumn(field.get(p));
			}
			result.addColumn(column == null ? new BIColumn(field.get(0), Types.VARCHAR, 255) : copy(column, field.get(0)));
		}
		return result;
	}

	@Override
	List<Object[]> createRows(BIETLBusiTable table) {
		List<List<String>> fields = fields();
		List<Object[]> rows = new ArrayList<Object[]>();
		for (int p = 0; p < table.getParents().size(); p++) {
			List<String> names = new ArrayList<String>();
			for (List<String> field : fields) {
				// An entry shorter than the parent count gives null for that parent, keeping the
				// name list as long as the column list.
				names.add(p + 1 < field.size() ? field.get(p + 1) : null);
			}
			rows.addAll(read(parentIndex(table, p), names));
		}
		return rows;
	}
}
