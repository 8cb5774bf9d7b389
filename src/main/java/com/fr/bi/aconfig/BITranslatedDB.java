/*
 * Holds translated display names for one database connection, grouped by schema, and stores them
 * as XML. saveTableTranslater finds or creates the schema entry and passes the JSON field list
 * down to BITranslatedDBSchema and then to BITranslatedDBTable. getTableTranslater follows the
 * same path to look a table up. Each level's XML element is nested inside its parent's, and clone
 * copies every level so the copy can be edited apart from the original.
 */
package com.fr.bi.aconfig;

import com.fr.bi.data.BIAbstractTableDefine;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.stable.ArrayUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

public class BITranslatedDB implements XMLable {
    public static final String XML_TAG = "BITranslatedDB";

    private static final long serialVersionUID = -9110829054089342636L;
    private String connectionName;
    /**
     * Starts empty rather than null, so the loops below run zero times before any schema is added.
     */
    private BITranslatedDBSchema[] translatedSchemas = new BITranslatedDBSchema[0];

    public BITranslatedDB(){}

    public BITranslatedDB(String connectionName) {
        this.connectionName = connectionName;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public BITableTranslater getTableTranslater(String schemaName, String dbTableName) {
        for(int i=0; i<translatedSchemas.length; i++) {
            // The == test lets a null schema name match a schema saved with a null name; otherwise
            // the match ignores case, which is needed because getSchemaName returns upper case.
            // Returns null when no schema matches or the matched schema lacks the table.
            if(schemaName==translatedSchemas[i].getSchemaName() || (schemaName!=null && schemaName.equalsIgnoreCase(translatedSchemas[i].getSchemaName()))) {
                return translatedSchemas[i].getTableTranslater(dbTableName);
            }
        }
        return null;
    }

    public void saveTableTranslater(String schemaName, String dbTableName, String tableName, JSONArray jsonTable) throws JSONException{
        BITranslatedDBSchema sm = null;
        for(int i=0; i<translatedSchemas.length; i++) {
            // Both names pass through BIAbstractTableDefine.schemaNullCheck before comparison; the
            // first matching schema is used.
            if(ComparatorUtils.equals(BIAbstractTableDefine.schemaNullCheck(schemaName), BIAbstractTableDefine.schemaNullCheck(translatedSchemas[i].getSchemaName()))) {
                sm = translatedSchemas[i];
                break;
            }
        }
        if(sm == null) {
            sm = new BITranslatedDBSchema(schemaName);
            translatedSchemas = (BITranslatedDBSchema[])ArrayUtils.add(translatedSchemas, sm);
        }
        sm.saveTableTranslater(dbTableName, tableName, jsonTable);
    }

    @Override
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG);
        writer.attr("name", this.connectionName);
        for(BITranslatedDBSchema mappable : translatedSchemas) {
            mappable.writeXML(writer);
        }
        writer.end();
    }

    @Override
    public void readXML(XMLableReader reader) {
        if (reader.isAttr()) {
            this.connectionName = reader.getAttrAsString("name", null);
            // Clearing the array when attributes are read keeps schemas from an earlier read out
            // of this object.
            this.translatedSchemas = new BITranslatedDBSchema[0];
        } else if (reader.isChildNode()) {
            if (BITranslatedDBSchema.XML_TAG.equals(reader.getTagName())) {
                BITranslatedDBSchema mappable = new BITranslatedDBSchema();
                // The empty schema is appended first and then filled in place by readXMLObject.
                translatedSchemas = (BITranslatedDBSchema[])ArrayUtils.add(translatedSchemas, mappable);
                reader.readXMLObject(mappable);
            }
        }

    }

    public Object clone() throws CloneNotSupportedException {
        BITranslatedDB cdb = (BITranslatedDB)super.clone();
        // A fresh array of cloned schemas, so the clone shares no schema objects with this
        // instance.
        cdb.translatedSchemas = new BITranslatedDBSchema[this.translatedSchemas.length];
        for(int i=0; i<this.translatedSchemas.length; i++) {
            cdb.translatedSchemas[i] = (BITranslatedDBSchema)this.translatedSchemas[i].clone();
        }
        return cdb;
    }
}
