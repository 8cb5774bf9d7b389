/*
 * Runs a hash join in memory. The right rows are grouped by the text of their key, each left row
 * is looked up in that grouping, and unmatched rows are then added according to the join type.
 * createBITable and createRows must agree on the column order: all left columns first, then the
 * right columns without their join fields.
 */
package com.fr.bi.aconfig.etloprator;

import com.fr.bi.aconfig.BIETLBusiTable;
import com.fr.bi.data.db.BIColumn;
import com.fr.bi.data.db.BITable;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Joins parent 0 (left) and parent 1 (right) on the field pairs of "join_fields"
 * ([[left, right], ...]). "join_type" is inner (default), left, right or full. The result has the
 * left columns, then the right columns other than the join fields; a right name already used gets
 * the suffix "_1".
 */
public class BITableJoinOprator extends BITableETLOprator {

	public BITableJoinOprator() {
	}

	private List<String[]> joinFields() {
		List<String[]> pairs = new ArrayList<String[]>();
		try {
			JSONArray ja = config.has("join_fields") ? config.getJSONArray("join_fields") : new JSONArray();
			for (int i = 0; i < ja.length(); i++) {
				pairs.add(new String[]{ja.getJSONArray(i).getString(0), ja.getJSONArray(i).getString(1)});
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return pairs;
	}

	private String joinType() {
		try {
			return config.has("join_type") ? config.getString("join_type") : "inner";
		} catch (Exception e) {
			return "inner";
		}
	}

	private List<String> rightColumns(BITable right) {
		List<String> names = columnNames(right);
		for (String[] pair : joinFields()) {
			// The right join fields are dropped so that each key appears once, through the left
			// side. remove takes out the first equal name only.
			names.remove(pair[1]);
		}
		return names;
	}

	@Override
	public BITable createBITable(BIETLBusiTable table) {
		BITable left = parentTable(table, 0);
		BITable right = parentTable(table, 1);
		BITable result = new BITable(null, getTableName(), null);
		Set<String> used = new HashSet<String>();
		for (int i = 0; i < left.getBIColumnLength(); i++) {
			BIColumn column = left.getBIColumn(i);
			used.add(column.getColumnName());
			result.addColumn(copy(column, column.getColumnName()));
		}
		for (String name : rightColumns(right)) {
			// used holds the left names only, and a right column whose name is in it gets "_1".
			result.addColumn(copy(right.getBIColumn(name), used.contains(name) ? name + "_1" : name));
		}
		return result;
	}

	@Override
	List<Object[]> createRows(BIETLBusiTable table) {
		List<String> leftNames = columnNames(parentTable(table, 0));
		List<String> rightNames = rightColumns(parentTable(table, 1));
		List<String[]> pairs = joinFields();
		List<String> leftKeys = new ArrayList<String>();
		List<String> rightKeys = new ArrayList<String>();
		for (String[] pair : pairs) {
			leftKeys.add(pair[0]);
			rightKeys.add(pair[1]);
		}
		List<Object[]> left = read(parentIndex(table, 0), leftNames);
		// Keys are read separately from the output columns because the right join fields are not
		// among rightNames.
		List<Object[]> leftKeyRows = read(parentIndex(table, 0), leftKeys);
		List<Object[]> right = read(parentIndex(table, 1), rightNames);
		List<Object[]> rightKeyRows = read(parentIndex(table, 1), rightKeys);
		// Keys keep the order they were first seen, and each key lists its right rows in row
		// order, so matches come out in the right table's order.
		Map<List<String>, List<Integer>> rightByKey = new LinkedHashMap<List<String>, List<Integer>>();
		for (int r = 0; r < right.size(); r++) {
			List<String> key = key(rightKeyRows.get(r));
			// A right row with a null key never enters the map, so it can appear only as an
			// unmatched row in right or full joins.
			if (key == null) {
				continue;
			}
			if (!rightByKey.containsKey(key)) {
				rightByKey.put(key, new ArrayList<Integer>());
			}
			rightByKey.get(key).add(r);
		}
		String type = joinType();
		// Any other type, including unknown text, behaves as inner.
		boolean keepLeft = ComparatorUtils.equals(type, "left") || ComparatorUtils.equals(type, "full");
		boolean keepRight = ComparatorUtils.equals(type, "right") || ComparatorUtils.equals(type, "full");
		Set<Integer> matchedRight = new HashSet<Integer>();
		List<Object[]> rows = new ArrayList<Object[]>();
		for (int l = 0; l < left.size(); l++) {
			List<String> key = key(leftKeyRows.get(l));
			List<Integer> matches = key == null ? null : rightByKey.get(key);
			if (matches != null) {
				for (Integer r : matches) {
					rows.add(join(left.get(l), right.get(r)));
					matchedRight.add(r);
				}
			} else if (keepLeft) {
				// An unmatched left row gets null for every right column.
				rows.add(join(left.get(l), new Object[rightNames.size()]));
			}
		}
		if (keepRight) {
			for (int r = 0; r < right.size(); r++) {
				if (!matchedRight.contains(r)) {
					Object[] row = new Object[leftNames.size()];
					// the left join fields show the right row's key
					for (int k = 0; k < leftKeys.size(); k++) {
						int col = leftNames.indexOf(leftKeys.get(k));
						if (col >= 0) {
							row[col] = rightKeyRows.get(r)[k];
						}
					}
					rows.add(join(row, right.get(r)));
				}
			}
		}
		return rows;
	}

	/**
	 * Keys compare as text, so 1 and 1.0 meet; a row with a null key joins nothing.
	 */
	private static List<String> key(Object[] values) {
		List<String> key = new ArrayList<String>();
		for (Object value : values) {
			if (value == null) {
				return null;
			}
			key.add(text(value));
		}
		return key;
	}

	private static Object[] join(Object[] left, Object[] right) {
		Object[] row = new Object[left.length + right.length];
		System.arraycopy(left, 0, row, 0, left.length);
		System.arraycopy(right, 0, row, left.length, right.length);
		return row;
	}
}
