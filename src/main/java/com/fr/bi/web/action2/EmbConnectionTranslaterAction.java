/*
 * Builds translated names for database tables and fields and reports how many were translated. The
 * request's specified_source picks the source: "DB" reads the metadata of the tables listed in the
 * request, and "TABLEDATA" reads two configured table datas of ready-made translations. With no
 * choice, the client is asked to pick when both translation table datas exist with every key
 * column, and the database path runs otherwise. Both paths pass one JSON object per table to
 * CubeEngineUtils.saveTranslaterJson, write the connection manager resource once, and print the
 * counts kept by BIBaseUtils. Before export, buildTranslationMap merges the table-name rows and
 * the field-name rows under a shared connection/schema/table key.
 */
package com.fr.bi.web.action2;

import com.fr.base.FRContext;
import com.fr.base.TableData;
import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.data.tabledatapackage.BIAbstractDataSource;
import com.fr.file.DatasourceManager;
import com.fr.general.ComparatorUtils;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.script.Calculator;
import com.fr.stable.StringUtils;
import com.fr.web.utils.WebUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EmbConnectionTranslaterAction extends AbstractCMDAction{

	/**
	 * Key column names, listed in the order their values are read; each name's position in the
	 * array is also the fallback column index used by columnIndexes.
	 */
	private static String [] TABLE_KEY_COLUMNS = {"connection_name", "schema_name", "table_name", "translated_table_name"};
	private static String [] FIELD_KEY_COLUMNS = {"connection_name", "schema_name", "table_name", "field_name", "translated_field_name"};
  
	private static String TABLE_DATA_SOURCE = "TABLEDATA";
	private static String DB_DATA_SOURCE = "DB";
	
	
    @Override
    public String getCMD() {
        return "fetch_emb_connection_translater";
    }
	
    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res)
    		throws Exception {

    	String specifiedSource = WebUtils.getHTTPRequestParameter(req, "specified_source");
    	// The counts are reset before any path runs, so the totals printed at the end cover only
    	// this request.
    	BIBaseUtils.resetTranslationCount();
    	if(ComparatorUtils.equals(specifiedSource, DB_DATA_SOURCE)){
    		translateTables(req, res);
    	}else if(ComparatorUtils.equals(specifiedSource, TABLE_DATA_SOURCE)){
    		exportTranslatedTables(req, res);
    	}else{
    		if (hasTranslationTables()) {
    			// The plain-string reply tells the client to repeat the request with
    			// specified_source set; nothing is translated on this call.
    			askForSpecifiedSource(req, res);
    		} else {
        		translateTables(req, res);
    		}
    	}      	
    }


    /**
	 *询问是从表中还是数据库中取译名表
	 */
	private static void askForSpecifiedSource(HttpServletRequest req, HttpServletResponse res) throws Exception{
		WebUtils.printAsString(res, "ask4SpecifiedSource");
	}

    /**
	 * 从数据库中取译名表
	 */
	private static void translateTables(HttpServletRequest req, HttpServletResponse res)
		throws Exception {        
		
        String tablesStr = WebUtils.getHTTPRequestParameter(req, "tables");
        JSONArray tables = new JSONArray(tablesStr);
        for (int i=0; i<tables.length(); i++) {
        	// Each table has its own try block, so a bad entry or a failed lookup is logged and
        	// the rest of the list is still processed.
        	try {
                
	            JSONObject tableJSON = tables.getJSONObject(i);
	            // The data source is built with md5_table_name as its table name and table_name as
	            // the origin name; schema_name and dbLink are optional and become null when
	            // absent.
	            String tableName = tableJSON.getString("md5_table_name");
	            String originTableName = tableJSON.getString("table_name");
	            String dbName = tableJSON.getString("connection_name");
	            String schemaName = tableJSON.has("schema_name")?tableJSON.getString("schema_name"):null;
	            String dbLink = tableJSON.has("dbLink") ? tableJSON.getString("dbLink") : null;
	        	CubeEngineUtils.saveTranslaterJson(BIAbstractDataSource.createBIDataSource(dbName, schemaName,
	            		tableName, originTableName, dbLink, false).getBaseBITable().asJson4TableTranslater(dbName));
        	} catch(Exception e) {
        		FRContext.getLogger().error(e.getMessage(), e);
        	}
        }
        // The connection manager is written once after the loop, even when some tables failed.
        FRContext.getCurrentEnv().writeResource(BIConnectionManager.getInstance());
        JSONObject result = new JSONObject();
        result.put("translated_table_name_count", BIBaseUtils.getTableNameTranslatedCount());
        result.put("translated_field_name_count", BIBaseUtils.getFieldNameTranslatedCount());        
        WebUtils.printAsJSON(res, result);
    }
	
	/**
	 * 从表中取译名表
	 */
	private static void exportTranslatedTables(HttpServletRequest req, HttpServletResponse res)
		throws Exception{
		TableData tableNameTable = DatasourceManager.getInstance().getTableData("__bi_translated_table_names__");
		TableData fieldNameTable = DatasourceManager.getInstance().getTableData("__bi_translated_field_names__");
		// If either table data is missing, nothing is saved, but the resource is still written and
		// the current counts are still printed.
		if(tableNameTable != null && fieldNameTable != null){
			Calculator cal = Calculator.createCalculator();
			DataModel tableNameModel = tableNameTable.createDataModel(cal);
			DataModel fieldNameModel = fieldNameTable.createDataModel(cal);		
			Map translatedTables = buildTranslationMap(tableNameModel, fieldNameModel);
			// HashMap iteration has no fixed order, so tables are saved in arbitrary order.
			Iterator itr = translatedTables.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry entry = (Map.Entry)itr.next();
				TranslatedTableKey tableKey = (TranslatedTableKey)entry.getKey();
				TranslatedTable table = (TranslatedTable) entry.getValue();
				JSONObject tableJSON = new JSONObject();
				tableJSON.put("connection_name", tableKey.connectionName).put("schema_name", tableKey.schemaName)
						.put("table_name", tableKey.tableName)
						.put("table_name_text", table.tableNameText);
				JSONArray fieldArray = new JSONArray();
				tableJSON.put("translated_fields", fieldArray);
				// A field whose text cell was not a string is exported with a null
				// field_name_text.
				Iterator fieldItr = table.fieldTexts.entrySet().iterator();
				while(fieldItr.hasNext()){
					Map.Entry fieldEntry = (Map.Entry) fieldItr.next();
					JSONObject fieldJSON = new JSONObject();
					fieldArray.put(fieldJSON);
					fieldJSON.put("field_name", fieldEntry.getKey()).put("field_name_text", fieldEntry.getValue());
				}
				CubeEngineUtils.saveTranslaterJson(tableJSON);
			}
		}
		FRContext.getCurrentEnv().writeResource(BIConnectionManager.getInstance());
        JSONObject result = new JSONObject();
        result.put("translated_table_name_count", BIBaseUtils.getTableNameTranslatedCount());
        result.put("translated_field_name_count", BIBaseUtils.getFieldNameTranslatedCount());        
        WebUtils.printAsJSON(res, result);
	}
	
	/**
	 * 建立所有需要的译名表结构
	 */
	private static Map buildTranslationMap(DataModel tableNameModel, DataModel fieldNameModel) 
		throws TableDataException{
		Map table = new HashMap();
		int[] tableCols = columnIndexes(tableNameModel, TABLE_KEY_COLUMNS);
		int tableCount = tableNameModel.getRowCount();
		for(int i = 0; i < tableCount; i++){	
			Object connName = tableNameModel.getValueAt(i, tableCols[0]);
			Object schemaName = tableNameModel.getValueAt(i, tableCols[1]);
			Object table_name = tableNameModel.getValueAt(i, tableCols[2]);
			Object table_name_text = tableNameModel.getValueAt(i, tableCols[3]);
			// Rows whose connection or table name is not a string, including null cells, are
			// skipped entirely.
			if((connName instanceof String) && (table_name instanceof String)){
				// A non-string schema such as a number is turned into text so it can match. An
				// empty schema or the text "null" in any case becomes null, so "NULL" and an empty
				// cell give the same key.
				if((schemaName instanceof String) == false && schemaName != null){
					schemaName = schemaName.toString();
				}
				if(StringUtils.isEmpty((String) schemaName) || "null".equalsIgnoreCase((String)schemaName)){
					schemaName = null;
				}
				if((table_name_text instanceof String) == false){
					table_name_text = null;
				}
				TranslatedTableKey key = new TranslatedTableKey((String)connName, (String)schemaName, (String)table_name);
				TranslatedTable value = (TranslatedTable) table.get(key);
				if(value == null){
					value = new TranslatedTable();
					table.put(key, value);
				}
				// When several rows name one table, the last row's text wins.
				value.tableNameText = (String) table_name_text;
			}
		}
		int[] fieldCols = columnIndexes(fieldNameModel, FIELD_KEY_COLUMNS);
		int fieldCount = fieldNameModel.getRowCount();
		for(int i = 0; i < fieldCount; i++){	
			Object connName = fieldNameModel.getValueAt(i, fieldCols[0]);
			Object schemaName = fieldNameModel.getValueAt(i, fieldCols[1]);
			Object table_name = fieldNameModel.getValueAt(i, fieldCols[2]);
			Object field_name = fieldNameModel.getValueAt(i, fieldCols[3]);
			Object field_name_text = fieldNameModel.getValueAt(i, fieldCols[4]);
			if((connName instanceof String) && (table_name instanceof String) && (field_name instanceof String)){
				if((schemaName instanceof String) == false && schemaName != null){
					schemaName = schemaName.toString();
				}
				if(StringUtils.isEmpty((String) schemaName) || "null".equalsIgnoreCase((String)schemaName)){
					schemaName = null;
				}
				if((field_name_text instanceof String) == false){
					field_name_text = null;
				}
				// Field rows use the same key, so a field row for a table missing from the
				// table-name data still creates an entry, and that entry's tableNameText stays
				// null.
				TranslatedTableKey key = new TranslatedTableKey((String)connName, (String)schemaName, (String)table_name);
				TranslatedTable value = (TranslatedTable) table.get(key);
				if(value == null){
					value = new TranslatedTable();
					table.put(key, value);
				}
				// A repeated field name for the same table keeps the text of its last row.
				value.fieldTexts.put(field_name, field_name_text);
			}
		}
		return table;
	}
	
	/**
	 * Finds each key column by its lower-case name; a column not found keeps its fixed position.
	 */
	private static int[] columnIndexes(DataModel model, String[] keyColumns)
		throws TableDataException{
		int[] indexes = new int[keyColumns.length];
		int colCount = model.getColumnCount();
		for(int i = 0; i < keyColumns.length; i++){
			// Example: for TABLE_KEY_COLUMNS with columns ["TABLE_NAME", "Connection_Name", "x",
			// "y"], table_name maps to 0 and connection_name to 1, while schema_name and
			// translated_table_name find no match and keep 1 and 3.
			indexes[i] = i;
			// The scan does not stop at a match, so if two columns share a name after lowercasing,
			// the later one is used.
			for(int j = 0; j < colCount; j++){
				String colName = model.getColumnName(j);
				if(colName != null && ComparatorUtils.equals(colName.toLowerCase(), keyColumns[i])){
					indexes[i] = j;
				}
			}
		}
		return indexes;
	}
	
	/**
	 * Returns true only when both table datas exist and each has every key column, compared in
	 * lower case. Requests with specified_source set to TABLEDATA skip this check, so
	 * columnIndexes can meet tables that lack some key columns.
	 */
	private static boolean hasTranslationTables()
		throws TableDataException{
		TableData tableNameTable = DatasourceManager.getInstance().getTableData("__bi_translated_table_names__");
		TableData fieldNameTable = DatasourceManager.getInstance().getTableData("__bi_translated_field_names__");
		if(tableNameTable != null && fieldNameTable != null){
			Calculator cal = Calculator.createCalculator();
			DataModel tableNameModel = tableNameTable.createDataModel(cal);
			DataModel fieldNameModel = fieldNameTable.createDataModel(cal);
			Map tableColumns = new HashMap();
			int tableColCount = tableNameModel.getColumnCount();
			for(int j = 0; j < tableColCount; j++){
				String colName = tableNameModel.getColumnName(j);
				if(colName != null){
					tableColumns.put(colName.toLowerCase(), new Integer(j));
				}
			}
			for(int i = 0; i < TABLE_KEY_COLUMNS.length; i++){
				Object col = tableColumns.get(TABLE_KEY_COLUMNS[i]);
				if(col == null){
					return false;
				}
			}
			Map fieldColumns = new HashMap();
			int fieldColCount = fieldNameModel.getColumnCount();
			for(int j = 0; j < fieldColCount; j++){
				String colName = fieldNameModel.getColumnName(j);
				if(colName != null){
					fieldColumns.put(colName.toLowerCase(), new Integer(j));
				}
			}
			for(int i = 0; i < FIELD_KEY_COLUMNS.length; i++){
				Object col = fieldColumns.get(FIELD_KEY_COLUMNS[i]);
				if(col == null){
					return false;
				}
			}
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Collected translations for one table: tableNameText may stay null when only field rows name
	 * the table, and fieldTexts maps each field name to its text or to null.
	 */
	private static class TranslatedTable{
		private String tableNameText;
		private Map fieldTexts = new HashMap();
	}
	
	private static class TranslatedTableKey{
		private String connectionName;
		private String schemaName;
		private String tableName;
		public TranslatedTableKey(String connectionName, String schemaName, String tableName){
			this.connectionName = connectionName;
			this.schemaName = schemaName;
			this.tableName = tableName;
		}
		@Override
		public int hashCode(){
			// A null part adds a fixed constant instead of a hash. Since equals compares the same
			// three parts with null-safe equality, equal keys always hash alike, which the HashMap
			// lookups in buildTranslationMap depend on.
			return (connectionName == null ? 77 : connectionName.hashCode()) + (schemaName == null ? 88 : schemaName.hashCode()) + (tableName == null ? 99 : tableName.hashCode()); 
		}
		@Override
		public boolean equals(Object obj){
			if(obj instanceof TranslatedTableKey == false){
				return false;
			}
			TranslatedTableKey other = (TranslatedTableKey) obj;
			return ComparatorUtils.equals(this.connectionName, other.connectionName) 
				&& ComparatorUtils.equals(this.schemaName, other.schemaName) 
				&& ComparatorUtils.equals(this.tableName, other.tableName);
		}
	}
	
}
