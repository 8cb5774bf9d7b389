/*
 * Holds, for one named sheet, a map from cell position (ColumnRow) to field name, plus the key of
 * a table definition. Positions are filled from XML fieldMap children or from a JSON
 * fieldPositions array, and written back as XML children or a flat JSON object. clone gives a copy
 * whose key and positions are cloned.
 */
package com.fr.bi.data.db;

import com.fr.bi.data.BITableConf;
import com.fr.bi.data.BITableKey;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.json.JSONTransform;
import com.fr.stable.ColumnRow;
import com.fr.stable.StringUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class FieldExcelColumn implements XMLable, JSONTransform{
	
	
	private static final long serialVersionUID = 2687700731208494043L;
	private String excelName;
	private Map<ColumnRow,String> fieldMap = new HashMap<ColumnRow,String>();//key指的是坐标,value值为字段名
	public static final String XML_TAG = "FieldExcelColumn";
	private BITableKey key;
	
	public FieldExcelColumn(){}
	
	public FieldExcelColumn(String name,BITableKey key)
	{
		this.excelName = name;
		this.key = key;
	}

	public String getExcelName() {
		return excelName;
	}
	

	public BITableKey getKey() {
		return key;
	}

	

	public Map<ColumnRow, String> getFieldMap() {
		return fieldMap;
	}

	public void setFileMapFromJSONArray(JSONArray array){
		
		
	}
	
	/**
	 * Compares name and position map only; the table key is ignored.
	 */
	public boolean equals(FieldExcelColumn column){
		return ComparatorUtils.equals(this.excelName,column.getExcelName()) && ComparatorUtils.equals(this.fieldMap, column.getFieldMap());
		
	}
	
	public void readXML(XMLableReader reader) {
		if(reader.isChildNode()){
			String tagName = reader.getTagName();
			if (ComparatorUtils.equals(tagName, "excel")){
				excelName = reader.getAttrAsString("excelName",StringUtils.EMPTY);
			}else if(ComparatorUtils.equals(tagName, "fieldMap")){
				// Missing column or row attributes default to 0, and a repeated position
				// overwrites the earlier field name.
				int column = reader.getAttrAsInt("column",0);
				int row = reader.getAttrAsInt("row",0);
				String table = reader.getAttrAsString("table", StringUtils.EMPTY);
				fieldMap.put(ColumnRow.valueOf(column, row), table);
			} else if(ComparatorUtils.equals(tagName, "BIAbstractTableDefine")){
				BITableConf tableConf = new BITableConf();
				reader.readXMLObject(tableConf);
				this.key = tableConf.createKey();
			}
		}
	}

	
	@Override
	public void writeXML(XMLPrintWriter writer) {
		writer.startTAG(XML_TAG);
		if (key != null){
			key.writeXML(writer);
		}
		if (excelName != null){
			writer.startTAG("excel");
			writer.attr("excelName", excelName);
			writer.end();
		}
		// Writes one fieldMap tag per entry in HashMap iteration order, so tag order is not fixed
		// between runs.
		if (fieldMap != null){
			Set<ColumnRow> keys = fieldMap.keySet();
			for (Iterator<ColumnRow> iterator = keys.iterator(); iterator.hasNext();) {
				writer.startTAG("fieldMap");
				ColumnRow key = iterator.next();
				String value = fieldMap.get(key);
				writer.attr("column", key.column).attr("row", key.row).attr("table", value);
				writer.end();
			}
		}
		writer.end();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
	    // Calls clone on the key, so it needs a non-null key. Each position is cloned while the
	    // field name strings are shared.
	    FieldExcelColumn cloned=(FieldExcelColumn)new FieldExcelColumn(this.excelName,(BITableKey)this.key.clone());
	    Set<ColumnRow> keys = fieldMap.keySet();
	    Map<ColumnRow,String> map=cloned.getFieldMap();
		for (Iterator<ColumnRow> iterator = keys.iterator(); iterator.hasNext();) {
			ColumnRow key = iterator.next();
			String value = fieldMap.get(key);
			map.put((ColumnRow) key.clone(), value);
		}
	    return cloned;
	}

	@Override
	public JSONObject createJSON() throws Exception {
		JSONObject jo = new JSONObject();
		// Positions are keyed by their string form, a flat object unlike the fieldPositions array
		// that parseJSON takes.
		for (Entry<ColumnRow, String> entry : this.fieldMap.entrySet()) {
			jo.put(entry.getKey().toString(), entry.getValue());
		}
		return jo;
	}

	@Override
	public void parseJSON(JSONObject jo) throws Exception {
		// Entries lacking field_name or column_row are skipped. Positions already held stay, so
		// parsing merges into the map rather than replacing it.
		if(jo.has("fieldPositions")){
			JSONArray fieldPositions = jo.getJSONArray("fieldPositions");
			for (int i = 0; i < fieldPositions.length(); i++) {
				JSONObject column = fieldPositions.getJSONObject(i);
				if(column.has("field_name") && column.has("column_row")){
					String name = column.getString("field_name");
					JSONObject index = column.getJSONObject("column_row");
					ColumnRow cr = ColumnRow.valueOf(index.getInt("col"), index.getInt("row"));
					this.fieldMap.put(cr, name);
				}
			}
		}
	}
}
