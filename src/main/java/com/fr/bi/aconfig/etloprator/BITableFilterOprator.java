/*
 * Copies the first parent's columns as they are and filters its rows in memory. Every parent row
 * is read, each filter is tested with match, and the results are combined as all-of or any-of. The
 * "and" flag defaults to true when it is absent.
 */
package com.fr.bi.aconfig.etloprator;

import com.fr.bi.aconfig.BIETLBusiTable;
import com.fr.bi.data.db.BITable;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the parent's rows that meet every condition of "filters" ({field_name, filter_type,
 * filter_value}; filter_type one of = != > >= < <= contains), or any of them when "and" is false.
 */
public class BITableFilterOprator extends BITableETLOprator {

	public BITableFilterOprator() {
	}

	@Override
	public BITable createBITable(BIETLBusiTable table) {
		BITable parent = parentTable(table, 0);
		BITable result = new BITable(null, getTableName(), null);
		for (int i = 0; i < parent.getBIColumnLength(); i++) {
			result.addColumn(copy(parent.getBIColumn(i), parent.getBIColumn(i).getColumnName()));
		}
		return result;
	}

	@Override
	List<Object[]> createRows(BIETLBusiTable table) {
		try {
			List<String> names = columnNames(parentTable(table, 0));
			List<Object[]> rows = read(parentIndex(table, 0), names);
			JSONArray filters = config.has("filters") ? config.getJSONArray("filters") : new JSONArray();
			boolean and = !config.has("and") || config.getBoolean("and");
			List<Object[]> result = new ArrayList<Object[]>();
			for (Object[] row : rows) {
				// keep starts true for and and false for or, so the loop works out all-match or
				// any-match.
				boolean keep = and;
				for (int f = 0; f < filters.length(); f++) {
					JSONObject filter = filters.getJSONObject(f);
					// A filter on a field that is not in the parent never matches.
					int col = names.indexOf(filter.getString("field_name"));
					boolean match = col >= 0 && match(row[col], filter.getString("filter_type"), filter.getString("filter_value"));
					keep = and ? keep && match : keep || match;
				}
				// With no filters every row is kept, even in or mode, where keep would otherwise
				// stay false.
				if (keep || filters.length() == 0) {
					result.add(row);
				}
			}
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean match(Object value, String type, String expected) {
		if (value == null) {
			// A null value matches only the != test.
			return ComparatorUtils.equals(type, "!=");
		}
		if (ComparatorUtils.equals(type, "contains")) {
			return text(value).contains(expected);
		}
		int c;
		try {
			// If both sides parse as numbers they compare as numbers, otherwise as text. So "10" >
			// "9" holds, but "a10" < "a9".
			c = Double.compare(Double.parseDouble(text(value)), Double.parseDouble(expected));
		} catch (NumberFormatException e) {
			c = text(value).compareTo(expected);
		}
		if (ComparatorUtils.equals(type, "=")) {
			return c == 0;
		} else if (ComparatorUtils.equals(type, "!=")) {
			return c != 0;
		} else if (ComparatorUtils.equals(type, ">")) {
			return c > 0;
		} else if (ComparatorUtils.equals(type, ">=")) {
			return c >= 0;
		} else if (ComparatorUtils.equals(type, "<")) {
			return c < 0;
		} else if (ComparatorUtils.equals(type, "<=")) {
			return c <= 0;
		}
		return false;
	}
}
