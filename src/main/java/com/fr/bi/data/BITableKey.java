/*
 * Holds a table's identity as a key. The overridden setters for database, schema, table and link
 * do nothing, so the constructors store values through the parent's setters. Hashing and equality
 * make the key usable in hash-based lookups.
 */
package com.fr.bi.data;

import com.fr.stable.StringUtils;

import java.io.Serializable;

public class BITableKey extends BIAbstractTableDefine implements Serializable {
	private static final long serialVersionUID = 7840457178006364578L;


	/**
	 * Built from a null define, so it has empty database, table and show names and a null schema
	 * and link.
	 */
	public static final BITableKey NULLBITABLE = new BITableKey(null);

	public BITableKey(String dbName, String schema, String tableName, String dbLink) {
		super.setDbName(dbName);
		super.setSchema(schema);
		super.setTableName(tableName);
		super.setDBLink(dbLink);
	}

	public BITableKey(String dbName, String schema, String tableName, String showName, String dbLink) {
		super.setDbName(dbName);
		super.setSchema(schema);
		// An empty table name is replaced by the show name: table "" with show name "Sales" stores
		// "Sales" as the table name.
		super.setTableName(StringUtils.isEmpty(tableName) ? showName : tableName);
		super.setTableShowName(showName);
		super.setDBLink(dbLink);
	}

	/**
	 * A null define yields the same values as NULLBITABLE; otherwise the schema passes through
	 * schemaNullCheck before it is stored.
	 */
	public BITableKey(BITableDefine tableDefine) {
		this(tableDefine == null ? "" : tableDefine.getDbName(),
				tableDefine == null ? null : schemaNullCheck(tableDefine.getSchema()),
				tableDefine == null ? "" : tableDefine.getTableName(),
				tableDefine == null ? "" : tableDefine.getShowName(),
				tableDefine == null ? null : tableDefine.getDBLink());
	}

	// The key is immutable once constructed.
	@Override
	public void setDbName(String dbName) {

	}

	@Override
	public void setSchema(String schema) {

	}

	@Override
	public void setTableName(String tableName) {

	}

	@Override
	public void setDBLink(String DBLink) {

	}

	/**
	 * Upper-cases the database, table and link, but hashes the schema as schemaNullCheck returns
	 * it, with case intact; a null link adds no multiply step.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (getDbName() == null ? 0 : getDbName().toUpperCase().hashCode());
		result = prime * result + (schemaNullCheck(getSchema()) == null ? 0 : schemaNullCheck(getSchema()).hashCode());
		result = prime * result + (getTableName() == null ? 0 : getTableName().toUpperCase().hashCode());
		result = getDBLink() == null ? result : (prime * result + getDBLink().toUpperCase().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact same class, so a subclass instance never equals a BITableKey; the
		// remaining comparison is left to the parent's equals.
		if (getClass() != obj.getClass()) {
			return false;
		}
		BITableKey other = (BITableKey) obj;
		return super.equals(other);
	}

	@Override
	public Object clone() {
		return super.clone();
	}
}
