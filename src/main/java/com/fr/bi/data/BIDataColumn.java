/*
 * Describes one column of a source table for the cube engine. Besides the inherited location and
 * field name, it stores the column type, a class type, a size, a sub-table flag, a
 * change-detection hash and the table relations attached to it. Objects come either from the
 * constructors, which derive the type from the class type, or from parseJSON. parseJSON also
 * records originKey, the table location at parse time, which is used for package permission
 * checks. createJSON writes everything back under the keys parseJSON reads, and createColumnKey
 * hands the column and its relations to the engine.
 */
package com.fr.bi.data;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.aconfig.BITableTranslater;
import com.fr.bi.aconfig.fieldrelation.BIFieldGroupRelation;
import com.fr.bi.cube.engine.CubeManager;
import com.fr.bi.cube.engine.index.build.DefineColumnKey;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.stable.pinyin.PinyinHelper;

import java.io.Serializable;
import java.util.Iterator;

public class BIDataColumn extends BIAbstractFieldDefine implements Serializable{
    private static final long serialVersionUID = 1869519458089727759L;

    /**
	 * 这个字段所属的列的类型，例如VarChar,number.etc
	 */
	private int type;

	/**
	 * Source of the type derived in the public constructors through
	 * BIBaseUtils.checkColumnTypeFromClass; parseJSON can set the two independently.
	 */
	private int classType;
	
	private int column_size;//长度，多少个字
	
	private boolean isSonTable = false;

	private BITableRelation[] relationList;
	
	/**
	 * Compared with BIFieldGroupRelation.getColumnChangedHashCode in isColumnChanged and checked
	 * in equals; it is 0 when the six-argument constructor is used.
	 */
	private int hashCodeFeature;
	
	/**
	 * Assigned only in parseJSON, so it stays null for objects built by the constructors.
	 */
	private transient BITableKey originKey;
	
    /**
     * Separate from the private cache of the same name in the parent, which is never filled for
     * this class because getPYName is overridden here.
     */
    private transient String pyHeadName;
    
    private transient boolean isUsable = true;
    
    /**
     * Goes through getFieldName4View, so the result is the short pinyin of the translated name, or
     * of the raw name when the translator returns null. It is cached after the first call.
     */
    public String getPYName(BITableTranslater tt){
    	if(pyHeadName == null){
        	pyHeadName = PinyinHelper.getShortPinyin(getFieldName4View(tt));
    	}
    	return pyHeadName;
    }

    public BIDataColumn() {
    	
    }
    
	/**
	 * Sets hashCodeFeature to 0; the display name is left unset by every constructor.
	 */
	public BIDataColumn(String dbname,String schema, String table_name, String field_name, int class_type, int column_size) {
	    this(dbname,schema, table_name, field_name, class_type, BIBaseUtils.checkColumnTypeFromClass(class_type), column_size, 0);
    }
	
	public BIDataColumn(String dbname,String schema, String table_name, String field_name, int class_type, int column_size,int hashCodeFeature) {
	    this(dbname,schema, table_name, field_name, class_type, BIBaseUtils.checkColumnTypeFromClass(class_type), column_size, hashCodeFeature);
    }
	
	private BIDataColumn(String dbname,String schema, String table_name, String field_name, int class_type, int type, int column_size,int hashCodeFeature) {
	    this.setDbName(dbname);
		this.setSchema(schema);
	    this.setTableName(table_name);
	    this.setFieldName(field_name);
	    this.setClassType(class_type);
	    this.setType(type);
	    this.column_size = column_size;
	    this.hashCodeFeature = hashCodeFeature;
	}
	
    /**
     * 判断字段是否发生了变化
     */
    public boolean isColumnChanged(BIFieldGroupRelation field){
    	// True whenever the stored feature differs from the relation's current hash, for example a
    	// stored 0 against any nonzero hash.
    	return this.hashCodeFeature != field.getColumnChangedHashCode();
    }

	/**
	 * 获取这个字段代表的项目的字符长度
	 */
    public int getColumnSize() {
    	return this.column_size;
    }
    
    public boolean isUsable(){
    	return isUsable;
    }
    
    public void setUsable(boolean isUs){
    	isUsable = isUs;
    }

	/**
	 * Same output as createJSON(tt), except that the translator for this column's own table is
	 * obtained from CubeEngineUtils.
	 */
	public JSONObject createJSON() throws Exception {
	    JSONObject json = super.createJSON(CubeEngineUtils.getTableTranslater2(this.getDbName(), this.getSchema(), this.getTableName()));
	    json.put("field_type", this.getType());
	    json.put("column_size", this.column_size);
	    json.put("classType", this.getClassType());
	    json.put("hashCodeFeature", hashCodeFeature);
	    json.put("useable", isUsable);
	    json.put("isSonTable", isSonTable);
	    JSONArray array = new JSONArray();
	    // target_relation is written only when relations are set. Each relation is expanded with
	    // translators looked up for its primary key table and its foreign key table.
	    if (this.relationList != null) {
	    	int size = relationList.length;
	    	for(int i = 0; i < size; i++){
	            BITableField primary_key = relationList[i].getPrimaryKey();
	            BITableField foreign_key = relationList[i].getForeignKey();
	            BITableTranslater tt1 = CubeEngineUtils.getTableTranslater2(primary_key.getDbName(), primary_key.getSchema(), primary_key.getTableName());
	            BITableTranslater tt2 = CubeEngineUtils.getTableTranslater2(foreign_key.getDbName(), foreign_key.getSchema(), foreign_key.getTableName());
	            array.put(this.relationList[i].createJSON(tt1, tt2));
	        }
	        json.put("target_relation", array);
	    }
	    
	    return json;
	}

	/**
	 * Uses the caller's translator for this column, while each relation still gets its own
	 * translators from CubeEngineUtils.
	 */
	public JSONObject createJSON(BITableTranslater tt) throws Exception {
	    JSONObject json = super.createJSON(tt);
	    json.put("field_type", this.getType());
	    json.put("column_size", this.column_size);
	    json.put("classType", this.getClassType());
	    json.put("hashCodeFeature", hashCodeFeature);
	    json.put("useable", isUsable);
	    json.put("isSonTable", isSonTable);
	    JSONArray array = new JSONArray();
	    if(this.relationList != null) {
	    	int size = relationList.length;
	    	for(int i = 0; i < size; i++){
	    		BITableField primary_key = relationList[i].getPrimaryKey();
	            BITableField foreign_key = relationList[i].getForeignKey();
	            BITableTranslater tt1 = CubeEngineUtils.getTableTranslater2(primary_key.getDbName(), primary_key.getSchema(), primary_key.getTableName());
	            BITableTranslater tt2 = CubeEngineUtils.getTableTranslater2(foreign_key.getDbName(), foreign_key.getSchema(), foreign_key.getTableName());
	            array.put(this.relationList[i].createJSON(tt1, tt2));
	        }
	        json.put("target_relation", array);
	    }
	    return json;
	}

	/**
	 * 设置获得这个字段所需要的连接信息
	 */
    public void setRelation(BITableRelation[] relations) {
        this.relationList = relations;
    }

    public BITableRelation[] getRelationList() {
    	return this.relationList;
    }
     
    
    public void parseJSON(JSONObject jo) throws Exception{
    	super.parseJSON(jo);
    	// Built right after super.parseJSON so it reflects the location just read. It holds the
    	// values passed here, so later setters on this column do not change it.
    	this.originKey = new BITableKey(this.getDbName(), this.getSchema(), this.getTableName(),this.getShowName(), this.getDBLink());
    	if(jo.has("field_type")){
            this.setType(jo.getInt("field_type"));
        }
        if(jo.has("classType")){
        	this.setClassType(jo.getInt("classType"));
        }
        if(jo.has("hashCodeFeature")){
    		this.hashCodeFeature = jo.getInt("hashCodeFeature");
    	}
        if(jo.has("useable")){
    		isUsable = jo.getBoolean("useable");
    	}
        if(jo.has("column_size")){
        	this.column_size = jo.getInt("column_size");
        }
        if(jo.has("isSonTable")){
        	isSonTable = jo.getBoolean("isSonTable");
        }
    	// A non-array value is ignored, and an array replaces any earlier relations with freshly
    	// parsed ones, one per element.
    	if(jo.has("target_relation")){
            Object obj = jo.get("target_relation");
            if(obj instanceof JSONArray){
                JSONArray ja = (JSONArray)obj;
                int len = ja.length();
                this.relationList = new BITableRelation[len];
                for(int i = 0; i < len; i++){
                	this.relationList[i] = new BITableRelation();
                	this.relationList[i].parseJSON(ja.getJSONObject(i));
                }
            }
        }
    }
	
	public boolean equals(Object obj) {
		// Compares name, type, hashCodeFeature, database, table and dblink with exact case, and
		// ignores the schema. Unlike the parent, it accepts subclasses through instanceof.
		// hashCode is inherited and built from createKey and the field name.
		return (obj instanceof BIDataColumn) 
				&& ComparatorUtils.equals(((BIDataColumn)obj).getFieldName(), this.getFieldName()) 
				&& ((BIDataColumn)obj).getType() == this.getType() 
				&& ((BIDataColumn)obj).hashCodeFeature == this.hashCodeFeature
				&& ComparatorUtils.equals(((BIDataColumn)obj).getDbName(), this.getDbName())
				&& ComparatorUtils.equals(((BIDataColumn)obj).getTableName(), this.getTableName())
				&& ComparatorUtils.equals(((BIDataColumn)obj).getDBLink(), this.getDBLink())
				;
	}

	private void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return this.type;
	}

	public void setClassType(int class_type) {
		this.classType = class_type;
	}

	public int getClassType() {
		return this.classType;
	}

	public Object clone() {
		// The inherited copy is shallow, so it shares the same relationList array, and changing an
		// element through one object shows in the other.
		BIDataColumn bc = (BIDataColumn)(super.clone());
        return bc;
    }

	public ColumnKey createColumnKey() {
	    // A new key is built on each call and given the current relations array.
	    ColumnKey key = new DefineColumnKey(this);
	    key.setRelationList(this.relationList);
	    return key;
    }

    public boolean hasPackageAccessiblePrivilege(BIDesignSessionIDInfo info) {
        // Asks CubeManager for the packages holding originKey's table and returns true on the
        // first one the session may design with; false when none qualify.
        Iterator packageNameList = CubeManager.getCubeManager().getPackageNameIterator(originKey);
        while(packageNameList.hasNext()){
            if(info.isPackAvailableForDesign((String) packageNameList.next())){
                return true;
            }
        }
        return false;
    }
}
