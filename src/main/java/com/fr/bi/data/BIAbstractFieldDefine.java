/*
 * Adds a column name to the table location inherited from BIAbstractTableDefine, so one object
 * names a single field of a database table. Equality needs the inherited table checks, equal
 * createKey results and equal field names, and hashCode uses the last two. JSON reading and
 * writing use the table keys plus field_name, and a short pinyin form of the display name is
 * computed lazily and cached. A BITableTranslater supplies display names; wherever it returns
 * null, the raw field name is used instead.
 */
package com.fr.bi.data;

import com.fr.bi.aconfig.BITableTranslater;
import com.fr.data.core.db.dialect.OracleDialect;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;
import com.fr.json.JSONParser;
import com.fr.stable.StringUtils;
import com.fr.stable.pinyin.PinyinHelper;

/**
 * 字段定义
 */
public abstract class BIAbstractFieldDefine extends BIAbstractTableDefine implements BIFieldDefine, JSONParser, Cloneable{
    private static final long serialVersionUID = -3365038431375696377L;

    //描述这个字段的名字
    private String fieldName = "";

	/**
	 * Transient cache for getPYName: it starts null, is filled on the first call, and is null
	 * again after deserialization, so it is then recomputed.
	 */
	private transient String pyHeadName;
    
	/**
	 * Built from the same two parts that equals checks last, the createKey result and fieldName,
	 * with the usual 31-multiplier scheme; a null part counts as 0.
	 */
	public int hashCode() {
    	final int prime = 31;
    	int result = 1;
    	BITableKey key = createKey();
    	result = prime * result + ((key == null) ? 0 : key.hashCode());
    	result = prime * result + ((fieldName == null) ? 0 : fieldName.hashCode());
    	
    	return result;
    }
    
    public boolean equals(Object obj){
        if (this == obj){
    		return true;
    	}
    	// The inherited check already returns false for null and for a different class, and
    	// compares database and table names upper-cased.
    	if (!super.equals(obj)){
    		return false;
    	}
    	if (getClass() != obj.getClass()){
    		return false;
    	}
    	BIAbstractFieldDefine other = (BIAbstractFieldDefine)obj;
    	if(!ComparatorUtils.equals(createKey(), other.createKey())){
    		return false;
    	}
    	
    	if (fieldName == null) {
    		if (other.fieldName != null){
    			return false;
    		}
    	} else if (!ComparatorUtils.equals(fieldName, other.fieldName)){
    		return false;
    	}
    	
    	return true;
    }
    
    /**
     * Prefers the translated field name and falls back to the raw name when the translator returns
     * null. Once cached, the value is returned as is, even when a later call passes another
     * translator.
     */
    public String getPYName(BITableTranslater tt) {
    	if(pyHeadName == null){
    		String fn = tt.translateFieldName(getFieldName());
    		pyHeadName = fn == null ? PinyinHelper.getShortPinyin(getFieldName()) : PinyinHelper.getShortPinyin(fn);
    	}
    	return pyHeadName;
    }
    
    public BIAbstractFieldDefine(){
    	
    }
    
    public BIAbstractFieldDefine(BIAbstractFieldDefine fd){
    	super(fd);
    	setFieldName(fd.getFieldName());
    }
    
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldName4View(BITableTranslater tt){
        String fn = tt.translateFieldName(fieldName);
        return fn != null ? fn : fieldName;
    }

    public Object clone() {
    	BIAbstractFieldDefine b = (BIAbstractFieldDefine) super.clone();
    	b.fieldName = this.fieldName;
        return b;
    }
    
    /**
     * Every key is optional, and an absent key leaves the current value untouched. md5_table_name
     * is read before table_name, so when both are present it becomes the table name and table_name
     * only sets the display name. table_name fills the table name too only while that is still
     * empty.
     */
    public void parseJSON(JSONObject jo) throws Exception {
    	if(jo.has("field_name")){
            this.setFieldName(jo.getString("field_name"));
        }
    	if(jo.has("connection_name")){
    		this.setDbName(jo.getString("connection_name"));
        }
        if (jo.has("md5_table_name")){
            this.setTableName(jo.getString("md5_table_name"));
        }
        if(jo.has("table_name")){
        	if(StringUtils.isEmpty(getTableName())){
        		this.setTableName(jo.getString("table_name"));
        	}
            this.setTableShowName(jo.getString("table_name"));
        }
        if (jo.has("schema_name")) {
        	this.setSchema(jo.getString("schema_name"));
        }
        if (jo.has("dbLink")) {
        	this.setDBLink(jo.getString("dbLink"));
        }
    }
    
    public JSONObject createJSON(BITableTranslater tt) throws Exception {
        JSONObject jo = super.createJSON(tt);
        jo.put("py", this.getPYName(tt));
        jo.put("field_name", this.getFieldName());
        jo.put("field_name_text", tt.translateFieldName(this.getFieldName()));
        return jo;
    }
    
    /**
     * Gives database.schema.table followed by the dblink text from OracleDialect; toString uses
     * the display name instead and appends the field name.
     */
    public String getTableString(){
    	StringBuffer sb = new StringBuffer();
    	sb.append(this.getDbName());
    	sb.append(".");
    	sb.append(this.getSchema());
    	sb.append(".");
    	sb.append(this.getTableName());
    	sb.append(OracleDialect.getDBLinkValue(this.getDBLink()));
    	return sb.toString();
    }
    
    public String toString(){
    	StringBuffer sb = new StringBuffer();
    	sb.append(this.getDbName());
    	sb.append(".");
    	sb.append(this.getSchema());
    	sb.append(".");
    	sb.append(this.getShowName());
    	sb.append(OracleDialect.getDBLinkValue(this.getDBLink()));
    	sb.append(".");
    	sb.append(this.getFieldName());
    	return sb.toString();
    }
}
