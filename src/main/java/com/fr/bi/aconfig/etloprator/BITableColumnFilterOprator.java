/*
 * Builds a table from the first parent that holds only the columns listed in the configuration's
 * fields array, each copied under its own name.
 */
package com.fr.bi.aconfig.etloprator;

import com.fr.bi.aconfig.BIETLBusiTable;
import com.fr.bi.data.db.BIColumn;
import com.fr.bi.data.db.BITable;

import java.util.List;

/**
 * Keeps the columns of the parent named in "fields", in that order.
 */
public class BITableColumnFilterOprator extends BITableETLOprator {

	public BITableColumnFilterOprator() {
	}

	private List<String> fields() {
		try {
			return strings(config.has("fields") ? config.getJSONArray("fields") : null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public BITable createBITable(BIETLBusiTable table) {
		BITable parent = parentTable(table, 0);
		BITable result = new BITable(null, getTableName(), null);
		// Names not found in the parent are skipped, so the result can have fewer columns than the
		// list.
		for (String name : fields()) {
			BIColumn column = parent.getBIColumn(name);
			if (column != null) {
				result.addColumn(copy(column, name));
			}
		}
		return result;
	}

	@Override
	List<Object[]> createRows(BIETLBusiTable table) {
		// Rows are read by the result's column names, so their values line up with createBITable's
		// columns.
		return read(parentIndex(table, 0), columnNames(createBITable(table)));
	}
}
