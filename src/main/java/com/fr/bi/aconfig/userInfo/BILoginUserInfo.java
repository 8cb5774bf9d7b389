/*
 * Stores which business table and field identify platform users. It is readable and writable as
 * JSON (asJSONObject, parseJSON) and as XML (writeXML, readXML), with equality and hash built from
 * the same two values.
 */
package com.fr.bi.aconfig.userInfo;

import com.fr.bi.data.BITableKey;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

/**
 * The table and field that map platform login names to rows of a business table.
 */
public class BILoginUserInfo implements XMLable, Cloneable {
    public static final String XML_TAG = "BILoginUserInfo";

    private BITableKey tableKey;
    private String fieldName;

    public BILoginUserInfo() {
    }

    public BITableKey getTableKey() {
        return tableKey;
    }

    /**
     * JSON names the key's table name md5_table_name and its show name table_name. XML uses
     * table_name and show_name instead, so the two forms are not interchangeable.
     */
    public JSONObject asJSONObject() throws JSONException {
        JSONObject jo = new JSONObject();
        if (tableKey != null) {
            jo.put("connection_name", tableKey.getDbName()).put("schema_name", tableKey.getSchema())
                    .put("md5_table_name", tableKey.getTableName()).put("table_name", tableKey.getShowName())
                    .put("dbLink", tableKey.getDBLink());
        }
        jo.put("field_name", fieldName);
        return jo;
    }

    /**
     * Reads the form asJSONObject writes.
     */
    public void parseJSON(JSONObject jo) throws JSONException {
        // A key is built only when md5_table_name is present, and connection_name is then read
        // without a presence check. Absent optional parts become null, and without md5_table_name
        // the key is cleared.
        tableKey = jo.has("md5_table_name") ? new BITableKey(jo.getString("connection_name"), jo.has("schema_name") ? jo.getString("schema_name") : null,
                jo.getString("md5_table_name"), jo.has("table_name") ? jo.getString("table_name") : null, jo.has("dbLink") ? jo.getString("dbLink") : null) : null;
        fieldName = jo.has("field_name") ? jo.getString("field_name") : null;
    }

    @Override
    public void readXML(XMLableReader reader) {
        if (reader.isAttr()) {
            String table = reader.getAttrAsString("table_name", null);
            // Only the attribute pass sets anything. A missing table_name clears the key, and a
            // missing connection_name becomes the empty string.
            tableKey = table == null ? null : new BITableKey(reader.getAttrAsString("connection_name", ""), reader.getAttrAsString("schema_name", null),
                    table, reader.getAttrAsString("show_name", null), reader.getAttrAsString("dbLink", null));
            fieldName = reader.getAttrAsString("field_name", null);
        }
    }

    @Override
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG);
        if (tableKey != null) {
            writer.attr("connection_name", tableKey.getDbName()).attr("schema_name", tableKey.getSchema())
                    .attr("table_name", tableKey.getTableName()).attr("show_name", tableKey.getShowName()).attr("dbLink", tableKey.getDBLink());
        }
        writer.attr("field_name", fieldName);
        writer.end();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares the same BITableKey object.
        return super.clone();
    }

    @Override
    public int hashCode() {
        // Null-safe and built from the same two fields equals compares, so equal objects hash
        // alike.
        return (tableKey == null ? 0 : tableKey.hashCode()) * 31 + (fieldName == null ? 0 : fieldName.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BILoginUserInfo && ComparatorUtils.equals(tableKey, ((BILoginUserInfo) obj).tableKey)
                && ComparatorUtils.equals(fieldName, ((BILoginUserInfo) obj).fieldName);
    }
}
