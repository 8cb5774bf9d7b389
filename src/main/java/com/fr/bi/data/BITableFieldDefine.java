/*
 * Field define that fills database, schema, table and, optionally, the table show name and field
 * name through the inherited setters; the no-argument constructor sets none of them.
 */
package com.fr.bi.data;

public class BITableFieldDefine extends BIAbstractFieldDefine {

	private static final long serialVersionUID = 1854296453249571298L;

	public BITableFieldDefine() {

	}

	public BITableFieldDefine(String dbName, String schema, String tableName, String tableShowName, String fieldName) {
		super.setDbName(dbName);
		super.setSchema(schema);
		super.setTableName(tableName);
		super.setTableShowName(tableShowName);
		super.setFieldName(fieldName);
	}

	/**
	 * Leaves the table show name unset.
	 */
	public BITableFieldDefine(String dbName, String schema, String tableName, String fieldName) {
		super.setDbName(dbName);
		super.setSchema(schema);
		super.setTableName(tableName);
		super.setFieldName(fieldName);
	}

	public BITableFieldDefine(String dbName, String schema, String tableName) {
		super.setDbName(dbName);
		super.setSchema(schema);
		super.setTableName(tableName);
	}
}
