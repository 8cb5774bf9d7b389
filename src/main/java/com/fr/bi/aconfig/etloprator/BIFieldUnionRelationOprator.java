/*
 * Builds the output table's column list from the sorted field map and links each added field back
 * to the id field through table relations. createBITable reads the id field's column type from the
 * first parent's generating table index and gives that type to every new column.
 */
package com.fr.bi.aconfig.etloprator;

import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.aconfig.BIETLBusiTable;
import com.fr.bi.aconfig.BITableFieldRelation;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.BITableField;
import com.fr.bi.data.db.BIColumn;
import com.fr.bi.data.db.BITable;
import com.fr.general.ComparatorUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * 分表合并这样的操作
 */
public abstract class  BIFieldUnionRelationOprator extends BIAddColumnOprator {


	/**
	 * Maps each added field name to the integer passed as the third BIColumn argument; the TreeMap
	 * makes columns come out in key order.
	 */
	protected TreeMap<String, Integer> fields = new TreeMap();
	protected String idFieldName;

	@Override
	public BITable createBITable(BIETLBusiTable tableResult) {
		BITable table = new BITable(null, getTableName(), null);
		Iterator iter = fields.entrySet().iterator();
		CubeTable tableIndex = ((BIAbstractBusiTable) tableResult.getParents().get(0)).getGeneratingTableIndex();
		// Stays 0 when the id field is not among the parent's columns.
		int idType = 0;
		if(tableIndex.getColumnIndex(idFieldName) != -1){
			idType = tableIndex.getColumn()[tableIndex.getColumnIndex(idFieldName)].getType();
		}
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			// Every column shares idType, not a type of its own.
			BIColumn newColumn = new BIColumn((String) entry.getKey(), idType, (Integer) entry.getValue());
			table.addColumn(newColumn);
		}
		return table;
	}

	@Override
	public boolean containsAddField(String addField) {
		return fields.containsKey(addField);
	}

	/**
	 * Returns the index of the first column whose field name equals the argument, or -1 when none
	 * does.
	 */
	protected int getColumnIndex(BIDataColumn[] columns, String tableName) {
		for (int i = 0, len = columns.length; i < len; i++) {
			if (ComparatorUtils.equals(columns[i].getFieldName(), tableName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Registers one relation per key in fields, with the id field as parent and that field as
	 * child, both on the same busiTable.
	 */
	public void dealWithRelations(BIAbstractBusiTable busiTable) {
		BITableField parentTableField = new BITableField("__FR_BI_ETL__", null, busiTable.getMd5TableName(), busiTable.getName(), null,
				 idFieldName);
		Iterator<String> iterator = fields.keySet().iterator();
		while(iterator.hasNext()){
			String field = iterator.next();
			BITableField childTableField = new BITableField("__FR_BI_ETL__", null, busiTable.getMd5TableName(), busiTable.getName(), null,
					field);
			BITableFieldRelation relation = new BITableFieldRelation(parentTableField, childTableField);
			BIConnectionManager.getInstance().settingUseAddTableFieldRelation(relation);
		}
	}
}
