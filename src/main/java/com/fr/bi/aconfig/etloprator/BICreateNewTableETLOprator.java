/*
 * Base for operators whose output is a whole new table rather than one added column. It finds the
 * built table through CubeIndexManager and the table under construction through
 * GeneratingTableIndexManager, both keyed by the ETL table name.
 */
package com.fr.bi.aconfig.etloprator;

import com.fr.bi.aconfig.BIETLBusiTable;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.build.GeneratingTableIndexManager;
import com.fr.bi.cube.engine.store.BIETLTableKey;

public abstract class BICreateNewTableETLOprator extends BIAbstractETLOprator {
	
	/* (non-Javadoc)
	 * @see com.fr.bi.aconfig.etloprator.BIETLOprator#createTableIndex(com.fr.bi.aconfig.BIETLBusiTable)
	 */
	@Override
	public CubeTable createTableIndex(BIETLBusiTable table) {
		// Unlike the add-column base, which reads from DefaultTableIndexManager, this reads from
		// CubeIndexManager; tableName must already be set.
		return CubeIndexManager.getInstance().getTableIndexByPath(new BIETLTableKey(tableName));
	}
	
	/*(non-Javadoc)
	 * @see com.fr.bi.aconfig.etloprator.BIETLOprator#createGeneratingTableIndex(com.fr.bi.aconfig.BIETLBusiTable)
	 */
	@Override
	public CubeTable createGeneratingTableIndex(BIETLBusiTable table) {
		return GeneratingTableIndexManager.getInstance().getTableIndexByPath(new BIETLTableKey(tableName));
	}

	/* (non-Javadoc)
	 * @see com.fr.bi.aconfig.etloprator.BIETLOprator#isColumnAddOprator()
	 */
	@Override
	public boolean isColumnAddOprator() {
		return false;
	}
}
