/*
 * Holds the location of a database table: connection name, schema, physical table name, dblink and
 * a separate display name. It lets that location be compared, hashed, cloned and written to JSON
 * and XML. A BITableKey built from the object is cached in a transient field; each setter and
 * readXML drop it, so the next createKey call rebuilds it from current values. Schema values go
 * through schemaNullCheck on read and in comparison, so case and the text "null" are treated
 * alike. The display name never takes part in equals or hashCode.
 */
package com.fr.bi.data;

import com.fr.bi.aconfig.BITableTranslater;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;

public abstract class BIAbstractTableDefine implements BITableDefine, Serializable, XMLable {

    private static final long serialVersionUID = 9196168550564527877L;
    
	public static final String XML_TAG = "BIAbstractTableDefine";
    //所属数据库连接名
    private String dbName;
    //数据库中所属的表
    private String tableName;
    //数据库中所属的模式
    private String schema;

    //dbLink
    private String dbLink;
    
    //显示的表名
    private String showName;
    
    /**
     * Lazily built by createKey and reset to null by every setter; it is not serialized.
     */
    private transient BITableKey key;
    
    public BIAbstractTableDefine(){}
    
    public BIAbstractTableDefine(BIAbstractTableDefine td){
    	this.setDbName(td.getDbName());
    	this.setSchema(td.getSchema());
    	this.setTableName(td.getTableName());
    	this.setTableShowName(td.getShowName());
    	this.setDBLink(td.getDBLink());
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
        key = null;
    }

    public String getDbName() {
        return this.dbName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
        key = null;
    }

    public void setTableShowName(String showName) {
        this.showName = showName;
        key = null;
    }

    public String getTableName() {
        return tableName;
    }
    
    public String getShowName() {
    	return showName;//的确是要显示的表名
    }

    /**
     * Object.clone throws CloneNotSupportedException when the runtime class does not implement
     * Cloneable, and this same object is then returned rather than a copy. The copy's key is
     * cleared so that it builds its own on first use.
     */
    public Object clone() {
    	BIAbstractTableDefine instance;
		try {
			instance = (BIAbstractTableDefine) super.clone();
		} catch (CloneNotSupportedException e) {
			return this;
		}
    	instance.dbName = (dbName);
        instance.tableName = (tableName);
        instance.schema = (schema);
        instance.key = null;
        instance.dbLink = dbLink;
        return instance;
    }
    
    public BITableKey createKey(){
    	if(key == null){
    		key = new BITableKey(this);
    	}
    	return key;
    }
    
    /**
	 * 这两个表是不是同一张表
	 */
	public boolean tableEquals(Object o){
		// Compares all four location parts ignoring case, the dblink included, and accepts any
		// subclass, whereas equals requires the exact same class and compares the dblink as is.
		if(o instanceof BIAbstractTableDefine){
			BIAbstractTableDefine table2 = (BIAbstractTableDefine)o;
			return BIBaseUtils.stringEqualsIgnoreCase(getSchema(), table2.getSchema())
					&& BIBaseUtils.stringEqualsIgnoreCase(getDbName(), table2.getDbName())
					&& BIBaseUtils.stringEqualsIgnoreCase(getTableName(), table2.getTableName())
					&& BIBaseUtils.stringEqualsIgnoreCase(getDBLink(), table2.getDBLink());
		}
		
		return false;
	}
	
	@Override
	public String getDBLink() {
		return dbLink;
	}

	@Override
	public String getSchema() {
		// The stored value may be raw when it came from readXML, so it is normalized here on every
		// read.
		return schemaNullCheck(schema);
	}

	public void setSchema(String schema) {
		this.schema = schemaNullCheck(schema);
		key = null;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null){
			return false;
		}
		if (getClass() != obj.getClass()){
			return false;
		}
		BIAbstractTableDefine other = (BIAbstractTableDefine) obj;
		// Database and table names are compared upper-cased, the schema through schemaNullCheck
		// and the dblink exactly; the display name is ignored. For example, db "sales", schema
		// "dbo", table "Orders" equals db "SALES", schema "DBO", table "orders" when their dblinks
		// are equal.
		return 
				ComparatorUtils.equals((dbName == null ? null : dbName.toUpperCase()), 
						(other.dbName == null ? other.dbName : other.dbName.toUpperCase())) 
			&& ComparatorUtils.equals(this.schemaNullCheck(schema), this.schemaNullCheck(other.schema))
			&& ComparatorUtils.equals((tableName == null ? null : tableName.toUpperCase()), 
					(other.tableName == null ? null : other.tableName.toUpperCase()))
			&& ComparatorUtils.equals(this.getDBLink(), other.getDBLink());
	}

	@Override
	public int hashCode() {
		// Uses the same fields and the same upper-casing as equals, leaving out the display name.
		int result = dbName == null ? 0 : dbName.toUpperCase().hashCode();
		String s = schemaNullCheck(schema);
		result = 31 * result + (s == null ? 0 : s.hashCode());
		result = 31 * result + (tableName == null ? 0 : tableName.toUpperCase().hashCode());
		result = 31 * result + (dbLink == null ? 0 : dbLink.hashCode());
		return result;
	}
	
    /**
     * Maps null and any casing of the text "null" to null and upper-cases everything else, so
     * "dbo", "Dbo" and "DBO" all become "DBO".
     */
    public static String schemaNullCheck(String schema){
    	if(schema == null || "null".equalsIgnoreCase(schema)){
    		return null;
    	}
    	return schema.toUpperCase();
    }

    public void setDBLink(String dbLink) {
    	this.dbLink = dbLink;
    	key = null;
    }
    
    public String toString(){
    	StringBuffer sb = new StringBuffer();
    	sb.append(dbName).append(".").append(schema).append(".").append(showName).append(".").append(dbLink);
    	return sb.toString();
    }
    
    public JSONObject createJSON(BITableTranslater tt) throws Exception {
    	JSONObject jo = new JSONObject();
    	jo.put("connection_name", this.getDbName());
    	// schema_name and dbLink are written only when not null. table_name carries the display
    	// name and md5_table_name the physical table name, the same keys the subclasses' parseJSON
    	// reads.
    	if(this.getSchema() != null){
    		jo.put("schema_name", this.getSchema());
    	}
    	jo.put("table_name", this.getShowName());
    	jo.put("md5_table_name", this.getTableName());
        jo.put("table_name_text", tt.translateTableName(this.getSchema(), this.getTableName()));
    	if(this.getDBLink() != null){
    		jo.put("dbLink", this.getDBLink());
    	}
    	return jo;
    }
    
    /**
     * 
     * @see com.fr.stable.xml.XMLReadable#readXML(com.fr.stable.xml.XMLableReader)
     *
     */
    public void readXML(XMLableReader reader) {
    	// Acts only on the attribute event of the XML_TAG element. Missing attributes give an
    	// empty string for dbName and tableName but null for schema and dblink; the display name
    	// is not read from XML.
    	if(reader.isAttr() && ComparatorUtils.equals(reader.getTagName(), XML_TAG)){
    		this.dbName = reader.getAttrAsString("dbName", "");
    		this.schema = reader.getAttrAsString("schema", null);
    		this.tableName = reader.getAttrAsString("tableName", "");
    		this.dbLink = reader.getAttrAsString("dblink", null);
        	key = null;
        }	
    }

    /**
     * 
     * @see com.fr.stable.xml.XMLWriter#writeXML(com.fr.stable.xml.XMLPrintWriter)
     *
     */
    public void writeXML(XMLPrintWriter writer){
    	writer.startTAG(XML_TAG);
    	// Writes the normalized schema from getSchema and uses the lowercase dblink attribute name
    	// that readXML looks for.
    	writer.attr("dbName", this.getDbName())
    	.attr("tableName", this.getTableName())
    	.attr("schema", this.getSchema())
    	.attr("dblink", this.getDBLink());
    	writer.end();
    }
}
