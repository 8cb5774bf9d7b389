/*
 * Builds a grouped-summary table from the first parent: createBITable declares the columns and
 * createRows fills them. Both keep only the dimension names the parent actually has, so row
 * positions match the declared columns. createRows reads the dimension fields and then the target
 * fields from the parent's index. It folds each row into per-group accumulators keyed by text() of
 * each dimension value, then turns each accumulator into one output row. Configuration and read
 * errors are rethrown unchecked.
 */
package com.fr.bi.aconfig.etloprator;

import com.fr.bi.aconfig.BIETLBusiTable;
import com.fr.bi.data.db.BIColumn;
import com.fr.bi.data.db.BITable;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups the parent's rows by the "dimensions" fields and adds one number column per entry of
 * "targets" ({field_name, name, summary}; summary sum (default), count, max, min or avg). Groups
 * come in the order of their first row.
 */
public class BITableSumByGroupOprator extends BITableETLOprator {

	public BITableSumByGroupOprator() {
	}

	private List<String> dimensions() throws Exception {
		return strings(config.has("dimensions") ? config.getJSONArray("dimensions") : null);
	}

	private JSONArray targets() throws Exception {
		return config.has("targets") ? config.getJSONArray("targets") : new JSONArray();
	}

	@Override
	public BITable createBITable(BIETLBusiTable table) {
		try {
			BITable parent = parentTable(table, 0);
			BITable result = new BITable(null, getTableName(), null);
			for (String name : dimensions()) {
				BIColumn column = parent.getBIColumn(name);
				if (column != null) {
					result.addColumn(copy(column, name));
				}
			}
			JSONArray targets = targets();
			for (int t = 0; t < targets.length(); t++) {
				// Every target becomes a DOUBLE column, count included, whatever the type of its
				// source field.
				result.addColumn(new BIColumn(targetName(targets.getJSONObject(t)), Types.DOUBLE, 255));
			}
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String targetName(JSONObject target) throws Exception {
		// The column takes name when it is given and field_name otherwise, but createRows always
		// reads the source by field_name.
		return target.has("name") ? target.getString("name") : target.getString("field_name");
	}

	@Override
	List<Object[]> createRows(BIETLBusiTable table) {
		try {
			BITable parent = parentTable(table, 0);
			List<String> dims = new ArrayList<String>();
			for (String name : dimensions()) {
				if (parent.getBIColumn(name) != null) {
					dims.add(name);
				}
			}
			JSONArray targets = targets();
			List<String> names = new ArrayList<String>(dims);
			String[] summaries = new String[targets.length()];
			for (int t = 0; t < targets.length(); t++) {
				JSONObject target = targets.getJSONObject(t);
				names.add(target.getString("field_name"));
				summaries[t] = target.has("summary") ? target.getString("summary") : "sum";
			}
			Map<List<String>, double[][]> groups = new LinkedHashMap<List<String>, double[][]>();
			Map<List<String>, Object[]> firstRows = new LinkedHashMap<List<String>, Object[]>();
			// Rows come back with the dimensions first and then the targets in order, which is why
			// target t sits at dims.size() + t.
			for (Object[] row : read(parentIndex(table, 0), names)) {
				List<String> key = new ArrayList<String>();
				for (int d = 0; d < dims.size(); d++) {
					// With no dimensions the key is an empty list, so all rows form one group.
					// With no parent rows no group exists and no row is returned.
					key.add(text(row[d]));
				}
				double[][] values = groups.get(key);
				if (values == null) {
					// per target: sum, count, max, min
					values = new double[summaries.length][];
					for (int t = 0; t < summaries.length; t++) {
						values[t] = new double[]{0, 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
					}
					groups.put(key, values);
					// The group's first row supplies the dimension values that are written out,
					// not the text forms used as the key.
					firstRows.put(key, row);
				}
				for (int t = 0; t < summaries.length; t++) {
					Object value = row[dims.size() + t];
					// Only numbers that are not NaN feed sum, max and min, while count takes every
					// non-null value; e.g. values 2, "x", null give sum 2, count 2, max 2, min 2
					// and avg 1.0.
					if (value instanceof Number && !Double.isNaN(((Number) value).doubleValue())) {
						double v = ((Number) value).doubleValue();
						values[t][0] += v;
						values[t][2] = Math.max(values[t][2], v);
						values[t][3] = Math.min(values[t][3], v);
					}
					if (value != null) {
						values[t][1]++;
					}
				}
			}
			List<Object[]> rows = new ArrayList<Object[]>();
			for (Map.Entry<List<String>, double[][]> entry : groups.entrySet()) {
				Object[] row = new Object[dims.size() + summaries.length];
				System.arraycopy(firstRows.get(entry.getKey()), 0, row, 0, dims.size());
				for (int t = 0; t < summaries.length; t++) {
					row[dims.size() + t] = summary(summaries[t], entry.getValue()[t]);
				}
				rows.add(row);
			}
			return rows;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * An unknown or missing type gives the sum. Max and min give null when no number was seen,
	 * since they stay at their infinite start. Avg divides sum by count, e.g. 6 over 2 gives 3.0,
	 * and count 0 gives null.
	 */
	private static Double summary(String type, double[] values) {
		if (ComparatorUtils.equals(type, "count")) {
			return values[1];
		} else if (ComparatorUtils.equals(type, "max")) {
			return values[2] == Double.NEGATIVE_INFINITY ? null : values[2];
		} else if (ComparatorUtils.equals(type, "min")) {
			return values[3] == Double.POSITIVE_INFINITY ? null : values[3];
		} else if (ComparatorUtils.equals(type, "avg")) {
			return values[1] == 0 ? null : values[0] / values[1];
		}
		return values[0];
	}
}
