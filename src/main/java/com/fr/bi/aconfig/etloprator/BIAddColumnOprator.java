/*
 * Base for operators that add one derived column to an existing ETL table. The column is described
 * by its name, type code and size. The table name keys lookups into the built and generating index
 * managers, and createBITable exposes a schema holding only that column.
 */
package com.fr.bi.aconfig.etloprator;

import com.fr.bi.aconfig.BIETLBusiTable;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.build.DefaultTableIndexManager;
import com.fr.bi.cube.engine.index.build.GeneratingTableIndexManager;
import com.fr.bi.cube.engine.store.BIETLTableKey;
import com.fr.bi.data.db.BIColumn;
import com.fr.bi.data.db.BITable;
import com.fr.general.ComparatorUtils;

public abstract class BIAddColumnOprator extends BIAbstractETLOprator {
	protected int columnType;
	protected int columnSize;
	protected String fieldName;

	/*(non-Javadoc)
	 * @see com.fr.bi.aconfig.etloprator.BIETLOprator#createTableIndex(com.fr.bi.aconfig.BIETLBusiTable)
	 */
	@Override
	public CubeTable createTableIndex(BIETLBusiTable table) {
		// Both index lookups use a BIETLTableKey built from tableName, so setTableName must run
		// before either is called.
		return DefaultTableIndexManager.getInstance().getTableIndexByPath(new BIETLTableKey(tableName));
	}
	
	/*(non-Javadoc)
	 * @see com.fr.bi.aconfig.etloprator.BIETLOprator#containsAddField(java.lang.String)
	 */
	@Override
	public boolean containsAddField(String fieldName) {
		// Only the single added column counts; any other name gives false.
		return ComparatorUtils.equals(this.fieldName, fieldName);
	}
	
	/*(non-Javadoc)
	 * @see com.fr.bi.aconfig.etloprator.BIETLOprator#createGeneratingTableIndex(com.fr.bi.aconfig.BIETLBusiTable)
	 */
	@Override
	public CubeTable createGeneratingTableIndex(BIETLBusiTable table) {
		return GeneratingTableIndexManager.getInstance().getTableIndexByPath(new BIETLTableKey(tableName));
	}

	/*(non-Javadoc)
	 * @see com.fr.bi.aconfig.etloprator.BIETLOprator#isColumnAddOprator()
	 */
	@Override
	public boolean isColumnAddOprator() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.fr.bi.aconfig.etloprator.BIETLOprator#createBITable(com.fr.bi.aconfig
	 * .BIETLBusiTable)
	 */
	@Override
	public BITable createBITable(BIETLBusiTable table) {
		// The table argument is ignored, and the two other constructor arguments are left null.
		// The result carries only the added column, not the parent's columns.
		BITable biTable = new BITable(null, this.getTableName(), null);
		biTable.addColumn(new BIColumn(this.fieldName, this.columnType, this.columnSize));
		
		return biTable;
	}

	@Override
	public boolean isRelationCopyOprator() {
		// Overrides the base default of false, marking every add-column operator as
		// relation-copying.
		return true;
	}
}
