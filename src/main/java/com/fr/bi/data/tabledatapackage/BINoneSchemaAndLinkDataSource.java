/*
 * Base for sources with no schema or link; passes null for both into the table key.
 */
package com.fr.bi.data.tabledatapackage;

public abstract class BINoneSchemaAndLinkDataSource extends BIAbstractDataSource {

	protected BINoneSchemaAndLinkDataSource(String dbName, String tableName, String showName) {
		super(dbName, null, tableName, showName, null);
	}
}
