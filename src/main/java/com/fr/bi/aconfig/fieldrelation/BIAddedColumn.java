/*
 * Builds a replacement table by stacking up to three ETL layers of added columns on a business
 * table: formula columns, then group columns, then union-relation columns. Each layer wraps the
 * table returned by the previous one. A layer whose configuration is null is skipped, and its
 * input table passes through unchanged. The three builders share one ChangedFields object: each
 * appends its field names to the name list and maps each name to the table name of the operator
 * that produces it. The public method then wraps the last layer in an ID table, registers it and
 * swaps it into the pack.
 */
package com.fr.bi.aconfig.fieldrelation;

import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.aconfig.BIBusiPack;
import com.fr.bi.aconfig.BIDataSourceManager;
import com.fr.bi.aconfig.BIETLBusiTable;
import com.fr.bi.aconfig.BIIDBusiTable;
import com.fr.bi.aconfig.etloprator.BIETLOprator;
import com.fr.bi.aconfig.etloprator.BIFieldFormularOprator;
import com.fr.bi.aconfig.etloprator.BIFieldGroupOprator;
import com.fr.bi.aconfig.etloprator.BIOneFieldIsometricUnionRelationOprator;
import com.fr.bi.aconfig.etloprator.BIOneFieldUnionRelationOprator;
import com.fr.bi.aconfig.etloprator.BITwoFieldUnionRelationOprator;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class BIAddedColumn {
	private TreeSet<BIFieldFormulaRelation> formulars;
	private TreeSet<BIFieldGroupRelation> groups;
	private BIFieldUnionRelation unionRelation;
	public void setFormulars(TreeSet<BIFieldFormulaRelation> formulars) {
        this.formulars = formulars;
	}
	public void setGroups(TreeSet<BIFieldGroupRelation> groups) {
		this.groups = groups;
	}
	public void setUnionRelation(BIFieldUnionRelation unionRelation) {
		this.unionRelation = unionRelation;
	}
	/**
	 * The layers must run in this order, because each builder reads the name-list size left by the
	 * one before. The cast on the next line needs at least one layer to have been built; otherwise
	 * unionTable is the table returned by findLatestTable.
	 */
	public ChangedFields createChangedInfoAndReplacePackTable(BITableKey tableKey,BIBusiPack pack){
		ChangedFields changeFields = new ChangedFields();
		/* 把字段加到表格上去 */
		BIAbstractBusiTable formularTable = createFormularTable(tableKey, changeFields);
		BIAbstractBusiTable groupTable = createGroupTable(tableKey, formularTable,changeFields);
		BIAbstractBusiTable unionTable = createUnionRelationTable(tableKey, groupTable,changeFields);
		BIIDBusiTable table = new BIIDBusiTable();
		table.setMd5Table((BIETLBusiTable)unionTable);
		table.setId(tableKey.getTableName());
		table.setTableName(tableKey.getTableName());
		table.setConnection("__FR_BI_ETL__");
		changeFields.setMd5TableName(unionTable.getMd5TableName());
		
		// The new table is added to the pack and to the data source manager before the old entry
		// is removed by db name, table name and schema.
		pack.addTableWithoutGenerateCube(table);
		
		BIDataSourceManager.getInstance().addMD5Table(table);
		pack.removeTableByTableName(tableKey.getDbName(),tableKey.getTableName(),tableKey.getSchema());
		return changeFields;
	}
	
	
	/**
	 * Starts from the latest table for the key and puts one operator per formula, in TreeSet
	 * order, into a single ETL table over that one source table.
	 */
	private BIAbstractBusiTable createFormularTable(BITableKey tableKey, ChangedFields changedFields) {
		BIAbstractBusiTable busiTable = CubeEngineUtils.findLatestTable(tableKey);
		if(formulars!=null){
			Iterator<BIFieldFormulaRelation> it = formulars.iterator();
			List<BIETLOprator> oprators = new ArrayList<BIETLOprator>();
			List<BIAbstractBusiTable> tables = new ArrayList<BIAbstractBusiTable>();
			tables.add(busiTable);
			while(it.hasNext()){
				BIFieldFormulaRelation formulaRelation = it.next();
				changedFields.getFieldName().add(formulaRelation.getFieldName());
				oprators.add(new BIFieldFormularOprator(formulaRelation));
			}
			BIETLBusiTable busiTable2 = new BIETLBusiTable(oprators, tables);
			busiTable2.transTableKey(tableKey);
			// Pairs the i-th operator with the i-th name from index zero, so this relies on the
			// name list holding only the names added just above.
			for(int i = 0; i < oprators.size(); i++){
				changedFields.getChildNames().put(changedFields.getFieldName().get(i),oprators.get(i).getTableName());
			}
			return busiTable2;
		}
		return busiTable;
	}
	private BIAbstractBusiTable createGroupTable(BITableKey tableKey, BIAbstractBusiTable busiTable,ChangedFields changedFields) {
		if(groups!=null){
			Iterator<BIFieldGroupRelation> it = groups.iterator();
			List<BIETLOprator> oprators = new ArrayList<BIETLOprator>();
			List<BIAbstractBusiTable> tables = new ArrayList<BIAbstractBusiTable>();
			tables.add(busiTable);
			// Records the offset past names added by the formula layer. For example, with two
			// formulas and three groups, num is 2 and the groups map names 2, 3 and 4.
			int num = changedFields.getFieldName().size();
			while(it.hasNext()){
				BIFieldGroupRelation groupRelation = it.next();
				changedFields.getFieldName().add(groupRelation.getFieldName());
				oprators.add(new BIFieldGroupOprator(groupRelation));
			}
			BIETLBusiTable busiTable2 = new BIETLBusiTable(oprators, tables);
			busiTable2.transTableKey(tableKey);
			for(int i = 0; i < oprators.size(); i++){
				changedFields.getChildNames().put(changedFields.getFieldName().get(num + i),oprators.get(i).getTableName());
			}
			return busiTable2;
		}
		return busiTable;
	}
	private BIAbstractBusiTable createUnionRelationTable(BITableKey tableKey, BIAbstractBusiTable busiTable,ChangedFields changedFields) {
		if(unionRelation!=null){
			List<BIETLOprator> oprators = new ArrayList<BIETLOprator>();
			List<BIAbstractBusiTable> tables = new ArrayList<BIAbstractBusiTable>();
			tables.add(busiTable);
			int num = changedFields.getFieldName().size();
			// A union relation adds getColumnLength names but only one operator.
			for(int i = 0; i < unionRelation.getColumnLength(); i++){
				changedFields.getFieldName().add(unionRelation.getFieldName(i));
			}
			// The isometric type is tested before the one-field type. Any relation matching
			// neither is cast to the two-field type.
			if(unionRelation instanceof BIOneFieldIsometricUnionRelation){
				oprators.add(new BIOneFieldIsometricUnionRelationOprator((BIOneFieldIsometricUnionRelation)unionRelation));
			} else if(unionRelation instanceof BIOneFieldUnionRelation){
				oprators.add(new BIOneFieldUnionRelationOprator((BIOneFieldUnionRelation)unionRelation));
			} else {
				oprators.add(new BITwoFieldUnionRelationOprator((BITwoFieldUnionRelation)unionRelation));
			}
			BIETLBusiTable busiTable2 = new BIETLBusiTable(oprators, tables);
			busiTable2.transTableKey(tableKey);
			// Every union column maps to the table name of the single operator at index 0.
			for(int i = 0; i < unionRelation.getColumnLength(); i++){
				changedFields.getChildNames().put(changedFields.getFieldName().get(num + i),oprators.get(0).getTableName());
			}
			return busiTable2;
		}
		return busiTable;
	}
}
