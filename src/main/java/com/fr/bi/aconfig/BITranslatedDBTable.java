/*
 * Stores one table's translated name and a map of translated field names keyed by upper-cased
 * database field name, and answers lookups through the BITableTranslater methods.
 * saveTableTranslater fills both from a JSON array of field objects. In XML the table is an
 * element with source and translated attributes and one child element per field. clone rebuilds
 * the field map from new field objects.
 */
package com.fr.bi.aconfig;

import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BITranslatedDBTable implements BITableTranslater, XMLable {
    private static final long serialVersionUID = -5873628092889628915L;
 
    public static final String XML_TAG = "BITranslatedDBTable";
    private String dbTableName;
    private String translatedTableName;
    private Map<String, BITranslatedDBTableField> translatedFields = new HashMap<String, BITranslatedDBTableField>();

    public BITranslatedDBTable() {}

    public BITranslatedDBTable(String dbTableName){
        this.dbTableName = dbTableName;
    }

    public String getDbTableName() {
        return dbTableName;
    }

    public Iterator<BITranslatedDBTableField> getAllFieldsTranslatorIterator() {
        List<BITranslatedDBTableField> fields = new ArrayList<BITranslatedDBTableField>();
        for(Object fieldName : translatedFields.keySet().toArray()) {
            fields.add(translatedFields.get(fieldName));
        }
        return fields.iterator();
    }

    /**
     * The lookup ignores case and returns null both for an unknown field and for a field saved
     * without a translation; fieldName must not be null.
     */
    public String translateFieldName(String fieldName) {
        BITranslatedDBTableField tm = translatedFields.get(fieldName.toUpperCase());
        if(tm!=null) {
            return tm.getTranslatedFieldName();
        }
        return null;
    }

    /**
     * Both arguments are ignored; the result is whatever name the last save or XML read stored,
     * possibly null.
     */
    public String translateTableName(String schemaName ,String tableName) {
        return translatedTableName;
    }

    /**
     * Replaces the table name, then updates or adds each listed field; fields absent from the
     * array are kept.
     */
    public void saveTableTranslater(String tableName, JSONArray fieldsArray) throws JSONException{
        this.translatedTableName = tableName;
        int size = fieldsArray.length();
        for(int i=0; i<size; i++) {
            // Each element must be an object with field_name, while field_name_text is optional.
            // For [{"field_name":"cust_id","field_name_text":"Customer"}] the entry is keyed
            // "CUST_ID" and translates to "Customer".
            JSONObject field = fieldsArray.getJSONObject(i);
            String dbFieldName = field.getString("field_name");
            String translatedFieldName = null;
            // Without field_name_text the translation becomes null, which clears any earlier
            // translation of that field.
            if(field.has("field_name_text")){
                translatedFieldName = field.getString("field_name_text");
            }
            BITranslatedDBTableField tm = translatedFields.get(dbFieldName.toUpperCase());
            if(tm==null) {
                tm = new BITranslatedDBTableField(dbFieldName);
            }
            tm.saveTranslatedFieldName(translatedFieldName);
            // Every put keys by the stored field name upper-cased, so this key equals the one used
            // in the lookup above.
            translatedFields.put(tm.getDbFieldName().toUpperCase(), tm);
        }
    }

    @Override
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG);
        writer.attr("source", this.dbTableName).attr("translated", this.translatedTableName);
        Iterator<BITranslatedDBTableField> fieldItr = getAllFieldsTranslatorIterator();
        while(fieldItr.hasNext()) {
            fieldItr.next().writeXML(writer);
        }
        writer.end();
    }

    @Override
    public void readXML(XMLableReader reader) {
        if (reader.isAttr()) {
            this.dbTableName = reader.getAttrAsString("source", null);
            this.translatedTableName = reader.getAttrAsString("translated", null);
        } else if (reader.isChildNode()) {
            if (BITranslatedDBTableField.XML_TAG.equals(reader.getTagName())) {
                BITranslatedDBTableField mappable = new BITranslatedDBTableField();
                reader.readXMLObject(mappable);
                // Fields are keyed by their source attribute, so each field element needs one.
                translatedFields.put(mappable.getDbFieldName().toUpperCase(), mappable);
            }
        }
    }

    public Object clone() throws CloneNotSupportedException {
        BITranslatedDBTable cdbt = (BITranslatedDBTable)super.clone();
        cdbt.translatedFields = new HashMap<String, BITranslatedDBTableField>();
        Iterator<BITranslatedDBTableField> fieldItr = this.getAllFieldsTranslatorIterator();
        while(fieldItr.hasNext()) {
            BITranslatedDBTableField temp = (BITranslatedDBTableField)fieldItr.next();
            // Copies are built from the name and translation instead of calling clone; they share
            // the immutable strings.
            BITranslatedDBTableField copy = new BITranslatedDBTableField(temp.getDbFieldName());
            copy.saveTranslatedFieldName(temp.getTranslatedFieldName());
            cdbt.translatedFields.put(copy.getDbFieldName().toUpperCase(), copy);
        }
        return cdbt;
    }
}
