/*
 * Keeps one schema's table translations in a map keyed by upper-cased database table name, so
 * lookups and saves ignore case. Saving finds or creates the table entry and passes the field list
 * on to it. XML reading rebuilds the map from each child table element, and clone copies each
 * table.
 */
package com.fr.bi.aconfig;

import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BITranslatedDBSchema implements XMLable {

    private static final long serialVersionUID = -4954300586155167800L;
    public static final String XML_TAG = "BITranslatedDBSchema";
    private String schemaName;
    private Map<String, BITranslatedDBTable> translatedTables = new HashMap<String, BITranslatedDBTable>();

    public BITranslatedDBSchema(){}

    public BITranslatedDBSchema(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getSchemaName() {
        // Returns the stored name in upper case, or null if unset; the stored value keeps its
        // original case, and that value is what writeXML writes.
        return schemaName==null?schemaName:schemaName.toUpperCase();
    }

    public Iterator<BITranslatedDBTable> getAllTableTranslatorIterator() {
        List<BITranslatedDBTable> tables = new ArrayList<BITranslatedDBTable>();
        // Copies the values into a new list so callers iterate a snapshot; the order follows the
        // HashMap and is not fixed, so written XML may list tables in any order.
        for(Object tableName : translatedTables.keySet().toArray()) {
            tables.add(translatedTables.get(tableName));
        }
        return tables.iterator();
    }

    public BITableTranslater getTableTranslater(String dbTableName) {
        // dbTableName must not be null because it is upper-cased; an unknown name gives null.
        return translatedTables.get(dbTableName.toUpperCase());
    }

    public void saveTableTranslater(String dbTableName, String tableName, JSONArray jsonTable) throws JSONException{
        BITranslatedDBTable tm = translatedTables.get(dbTableName.toUpperCase());
        if(tm==null) {
            tm = new BITranslatedDBTable(dbTableName);
        }
        tm.saveTableTranslater(tableName, jsonTable);
        // For an existing entry this replaces the same object under the same key. The original
        // spelling stays inside the table object; for example, "Orders" is stored under "ORDERS".
        translatedTables.put(dbTableName.toUpperCase(), tm);
    }

    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG);
        writer.attr("name", this.schemaName);
        Iterator<BITranslatedDBTable> tableItr = getAllTableTranslatorIterator();
        while(tableItr.hasNext()) {
            tableItr.next().writeXML(writer);
        }
        writer.end();
    }

    public void readXML(XMLableReader reader) {
        if (reader.isAttr()) {
            this.schemaName = reader.getAttrAsString("name", null);
        } else if (reader.isChildNode()) {
            if (BITranslatedDBTable.XML_TAG.equals(reader.getTagName())) {
                BITranslatedDBTable mappable = new BITranslatedDBTable();
                reader.readXMLObject(mappable);
                // The key comes from the source attribute read into the table just above, so that
                // attribute must be present.
                translatedTables.put(mappable.getDbTableName().toUpperCase(), mappable);
            }
        }
    }

    public Object clone() throws CloneNotSupportedException {
        BITranslatedDBSchema cdbss = (BITranslatedDBSchema)super.clone();
        cdbss.translatedTables = new HashMap<String, BITranslatedDBTable>();
        Iterator<BITranslatedDBTable> tableItr = getAllTableTranslatorIterator();
        while(tableItr.hasNext()) {
            BITranslatedDBTable temp = (BITranslatedDBTable)((BITranslatedDBTable)tableItr.next()).clone();
            cdbss.translatedTables.put(temp.getDbTableName().toUpperCase(), temp);
        }
        return cdbss;
    }
}
