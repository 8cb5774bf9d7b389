/*
 * Identifies one column of one table by database, schema, table, DB link and field name, and also
 * carries a show name for the table. Instances are built from a table define plus a field, from
 * raw strings, or from XML attributes, and are written back to the same attributes. Equality and
 * hashing ignore case on names and ignore the show name, so fields whose names differ only in case
 * match in hash-based collections.
 */
package com.fr.bi.data;

import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.general.ComparatorUtils;
import com.fr.stable.StringUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

public class BITableField extends BIAbstractFieldDefine implements Cloneable {
	private static final long serialVersionUID = -2750519251743353581L;


	public BITableField() {
	}

	public BITableField(BIAbstractFieldDefine f) {
		super(f);
	}

	/**
	 * Copies the table's database, schema, table, show name and DB link, then adds the field name.
	 */
	public BITableField(BIAbstractTableDefine t, String field) {
		this(t.getDbName(), t.getSchema(), t.getTableName(), t.getShowName(), t.getDBLink(), field);
	}

	public BITableField(String dbName, String schema, String tableName, String showName, String DBLink, String field) {
		this.setDbName(dbName);
		this.setSchema(schema);
		this.setTableName(tableName);
		this.setDBLink(DBLink);
		this.setFieldName(field);
		this.setTableShowName(showName);
	}

	@Override
	public void readXML(XMLableReader xmLableReader) {
		// Acts only when the reader is positioned on attributes; otherwise the object is left
		// unchanged. Schema defaults to null while the other names default to the empty string.
		if (xmLableReader.isAttr()) {
			String database = xmLableReader.getAttrAsString("dbName", "");
			String schema = xmLableReader.getAttrAsString("schema", null);
			String tableName = xmLableReader.getAttrAsString("tableName", "");
			String field = xmLableReader.getAttrAsString("field", "");
			this.setDbName(database);
			this.setSchema(schema);
			this.setTableName(tableName);
			this.setFieldName(field);
			String showName = xmLableReader.getAttrAsString("showName", "");
			// A blank or absent showName falls back to the table name that was just read.
			if (StringUtils.isEmpty(showName)) {
				this.setTableShowName(this.getTableName());
			} else {
				this.setTableShowName(showName);
			}

		}

	}

	@Override
	public void writeXML(XMLPrintWriter xmlPrintWriter) {
		// Writes the same five attributes that readXML reads; the DB link is not among them, so it
		// does not survive a write followed by a read.
		xmlPrintWriter.attr("dbName", this.getDbName()).attr("tableName", this.getTableName()).attr("schema", this.getSchema())
				.attr("field", this.getFieldName()).attr("showName", this.getShowName());
	}
@Override
	public Object clone(){
		return  super.clone();

	}
	@Override
	public int hashCode() {
		// Upper-cases every name before hashing, so names that equals treats as equal regardless
		// of case also hash alike. A null DB link is skipped entirely rather than adding 0: db
		// "a", schema null, table "t", field "f" goes through four multiply steps, not five.
		final int prime = 31;
		int result = 1;
		result = prime * result + (getDbName() == null ? 0 : getDbName().toUpperCase().hashCode());
		result = prime * result + (getSchema() == null ? 0 : getSchema().toUpperCase().hashCode());
		result = prime * result + (getTableName() == null ? 0 : getTableName().toUpperCase().hashCode());
		result = getDBLink() == null ? result : (prime * result + getDBLink().toUpperCase().hashCode());
		result = prime * result + (getFieldName() == null ? 0 : getFieldName().toUpperCase().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {

		// Compares field, table and database names without case, the schema after schemaNullCheck,
		// and the DB link through a case-insensitive helper; the show name is not compared. Both
		// objects need non-null field, table and database names, because each is upper-cased
		// first.
		return obj instanceof BITableField &&
				ComparatorUtils.equals(((BITableField) obj).getFieldName().toUpperCase(), this.getFieldName().toUpperCase()) &&
				ComparatorUtils.equals(schemaNullCheck(((BITableField) obj).getSchema()), schemaNullCheck(this.getSchema())) &&
				ComparatorUtils.equals(((BITableField) obj).getTableName().toUpperCase(), this.getTableName().toUpperCase()) &&
				ComparatorUtils.equals(((BITableField) obj).getDbName().toUpperCase(), this.getDbName().toUpperCase()) &&
				BIBaseUtils.stringEqualsIgnoreCase(this.getDBLink(), ((BITableField) obj).getDBLink());
	}


}
