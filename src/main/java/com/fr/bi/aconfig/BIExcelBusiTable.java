/*
 * Describes a table backed by an Excel file: a file name, the full file path, and parallel arrays
 * of column names and integer types. The arrays are filled from XML, JSON or setFieldTypes and
 * passed to BIExcelTableData through createExcelTableData. The table schema comes from
 * EXCELTableDataSource, and the MD5 name is a digest of the full file path.
 */
package com.fr.bi.aconfig;

import com.fr.bi.cube.engine.utils.BIMD5Utils;
import com.fr.bi.data.db.BIExcelTableData;
import com.fr.bi.data.db.BITable;
import com.fr.bi.data.tabledatapackage.EXCELTableDataSource;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class BIExcelBusiTable extends BIMD5BusiTable {


    public static final String XML_TAG = "BIExcelBusiTable";
    private String fileName;
    private String fullFileName;
    /**
     * Parallel with fieldTypes: index i holds the name of the column whose type is fieldTypes[i].
     */
    private String[] fieldNames;
    private int[] fieldTypes;

    public BIExcelBusiTable() {
	this.connectionName = "__FR_BI_EXCEL__";
    }

    public BITable getBiTable() {
	// Built once from the data source and cached afterwards.
	if (biTable == null) {
	    biTable = new EXCELTableDataSource(md5TableName, this, tableName).getBaseBITable();
	}
	return biTable;
    }

    public boolean isETLTable() {
	return false;
    }

    public void readXML(XMLableReader reader) {
	tableName = reader.getAttrAsString("table_name", "");
	fields.clear();
	md5TableName = reader.getAttrAsString("md5_table_name", tableName);
	fullFileName = reader.getAttrAsString("fullname", "");
	fileName = reader.getAttrAsString("path", "");
	// fieldname and fieldtype elements are collected in document order and paired by position.
	// Their counts match only if the XML has one of each per column, and a missing type value
	// reads as 0.
	final ArrayList<String> fNames = new ArrayList<String>();
	final ArrayList<Integer> ftypes = new ArrayList<Integer>();
	reader.readXMLObject(new XMLReadable() {
	    public void readXML(XMLableReader reader) {
		if (reader.isChildNode()) {
		    if (reader.getTagName().equals("BIBusiField")) {
			BIBusiField field = new BIBusiField();
			reader.readXMLObject(field);
			fields.put(field.getFieldName(), field);
		    } else if (ComparatorUtils.equals(reader.getTagName(), "fieldname")) {
			fNames.add(reader.getAttrAsString("value", ""));
		    } else if (ComparatorUtils.equals(reader.getTagName(), "fieldtype")) {
			ftypes.add(reader.getAttrAsInt("value", 0));
		    }
		}
	    }
	});
	fieldNames = fNames.toArray(new String[fNames.size()]);
	fieldTypes = new int[ftypes.size()];
	for (int i = 0; i < fieldTypes.length; i++) {
	    fieldTypes[i] = ftypes.get(i);
	}
    }

    @Override
    public void writeXML(XMLPrintWriter writer) {
	// Writes all names, then all types, then the fields. readXML pairs names and types back by
	// position.
	writer.startTAG(XML_TAG).attr("table_name", tableName).attr("path", fileName).attr("fullname", fullFileName).attr("md5_table_name", md5TableName);
	Set keySet = fields.keySet();
	for (int i = 0; i < fieldNames.length; i++) {
	    writer.startTAG("fieldname");
	    writer.attr("value", fieldNames[i]);
	    writer.end();
	}
	for (int i = 0; i < fieldTypes.length; i++) {
	    writer.startTAG("fieldtype");
	    writer.attr("value", fieldTypes[i]);
	    writer.end();
	}

	for (Iterator iter = keySet.iterator(); iter.hasNext(); ) {
	    fields.get(iter.next()).writeXML(writer);
	}
	writer.end();
    }

    public JSONObject createJSON() throws Exception {
	JSONObject jo = super.createJSON();
	jo.put("table_name", tableName);
	jo.put("full_file_name", fullFileName);
	jo.put("file_name", fileName);
	JSONArray fieldArray = new JSONArray();
	// Names and types are paired by index, so fieldTypes must be at least as long as fieldNames.
	if (fieldNames != null) {
	    for (int i = 0; i < fieldNames.length; i++) {
		JSONObject ja = new JSONObject();
		ja.put("field_type", fieldTypes[i]);
		ja.put("field_name", fieldNames[i]);
		fieldArray.put(ja);
	    }
	}
	jo.put("excel_field", fieldArray);
	return jo;
    }

    public BIExcelTableData createExcelTableData() {
	return new BIExcelTableData(fullFileName, fieldNames, fieldTypes);
    }

    public void parseJSON(JSONObject jo) throws Exception {
	// Each key is optional, and a missing key leaves the current value in place. excel_field
	// replaces both arrays together, so they stay the same length.
	if (jo.has("table_name")) {
	    tableName = jo.getString("table_name");
	}
	if (jo.has("file_name")) {
	    fileName = jo.getString("file_name");
	}
	if (jo.has("full_file_name")) {
	    fullFileName = jo.getString("full_file_name");
	}
	if (jo.has("excel_field")) {
	    JSONArray ja = jo.getJSONArray("excel_field");
	    int len = ja.length();
	    fieldNames = new String[len];
	    fieldTypes = new int[len];
	    for (int i = 0; i < len; i++) {
		JSONObject j = ja.getJSONObject(i);
		fieldNames[i] = j.getString("field_name");
		fieldTypes[i] = j.getInt("field_type");
	    }

	}
    }

    @Override
    protected String createMD5TableName() {
	// Computed once from the full file path only, so the same path always yields the same name.
	if (StringUtils.isEmpty(md5TableName)) {
	    MessageDigest md5 = BIMD5Utils.getMessageDigest();
	    md5.update(this.fullFileName.getBytes());
	    md5TableName = BIMD5Utils.getMD5String(md5.digest());
	}
	return md5TableName;
    }

    /**
     * An Excel table never supports increments, so no ETL table built on one does either.
     */
    public boolean supportIncrease() {
        return false;
    }

    /**
     * Types arrive as text and are parsed, so a non-numeric type throws NumberFormatException.
     * Fields are rebuilt through synchronousFieldsInforFromDB only when the map is null or empty,
     * so existing field settings are kept.
     */
    public void setFieldTypes(JSONArray excelArray, String fullFileName) throws Exception {
	this.fullFileName = fullFileName;
	this.fieldTypes = new int[excelArray.length()];
	this.fieldNames = new String[excelArray.length()];
	for (int j = 0, len = excelArray.length(); j < len; j++) {
	    JSONObject jo = excelArray.getJSONObject(j);
	    String typeText = jo.getString("field_type");
	    String value = jo.getString("field_name");
	    this.fieldTypes[j] = Integer.parseInt(typeText);
	    this.fieldNames[j] = value;
	}
	if (this.fields == null || this.fields.isEmpty()) {
	    this.fields = this.synchronousFieldsInforFromDB();
	}
    }
}
