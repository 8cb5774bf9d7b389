/*
 * Carries a table location between methods, filled either from its four-part constructor or from
 * parseJSON.
 */
package com.fr.bi.data;

import com.fr.json.JSONObject;
import com.fr.json.JSONParser;
import com.fr.stable.StringUtils;

/**
 * 
 * 用来传递参数，就是用来代替JSON用的
 * 
 *
 */
public class BITableConf extends BIAbstractTableDefine implements JSONParser{
	private static final long serialVersionUID = -5700108451789589877L;

	public BITableConf(){
		
	}
	
	public BITableConf(String dbName, String schema, String tableName, String dbLink){
		this.setDbName(dbName);
		this.setSchema(schema);
		this.setTableName(tableName);
		this.setDBLink(dbLink);
	}
	
	@Override
	public void parseJSON(JSONObject jo) throws Exception {
		 if(jo.has("connection_name")){
    		super.setDbName(jo.getString("connection_name"));
        }
        if (jo.has("schema_name")) {
        	super.setSchema(jo.getString("schema_name"));
        }
        if (jo.has("md5_table_name")) {
			super.setTableName(jo.getString("md5_table_name"));
        }
        if(jo.has("table_name")){
        	if(StringUtils.isEmpty(getTableName())){
        		this.setTableName(jo.getString("table_name"));
        	}
        	super.setTableShowName(jo.getString("table_name"));
        }
        if (jo.has("dbLink")) {
        	super.setDBLink(jo.getString("dbLink"));
        }
	}
}
