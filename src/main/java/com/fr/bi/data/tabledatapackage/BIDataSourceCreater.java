/*
 * Factory contract that turns a table definition, optionally with a business table, into a cluster
 * or non-cluster data source.
 */
package com.fr.bi.data.tabledatapackage;

import com.fr.bi.aconfig.BIAbstractBusiTable;
import com.fr.bi.data.BIAbstractTableDefine;

public interface BIDataSourceCreater {

	BIDataSource createDataSource(BIAbstractTableDefine def, boolean cluster);

	BIDataSource createDataSource(BIAbstractTableDefine def, BIAbstractBusiTable busiTable, boolean cluster);

}
