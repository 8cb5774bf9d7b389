/*
 * Defines a table's identity: database, schema and table names and a show name, each settable,
 * plus a read-only DB link and creation of a BITableKey.
 */
package com.fr.bi.data;

public interface BITableDefine extends Cloneable {

	public String getSchema();

	public void setSchema( String schema);

	public String getDbName();

	public void setDbName(String dbName) ;

	public String getTableName() ;

	public String getShowName();

	public void setTableName(String tableName);

	public void setTableShowName(String showName);

	public BITableKey createKey();

	public String getDBLink();
}
