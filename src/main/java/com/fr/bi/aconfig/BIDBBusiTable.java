/*
 * Describes a business table backed by a database table, identified by connection, schema, table
 * name and database link. Those four values are compared case-insensitively. The table is written
 * as an XML element whose children are the BIBusiField elements of its fields map. readXML
 * rebuilds that map from such children, keyed by field name. Both non-empty constructors and
 * readXML set id to the table name. isETLTable reports false for this kind of table.
 */
package com.fr.bi.aconfig;

import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.data.BITableKey;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.util.Iterator;
import java.util.Locale;

public class BIDBBusiTable extends BIAbstractBusiTable {
    private static final long serialVersionUID = 5066669696811759639L;
    public static final String XML_TAG = "BIDBBusiTable";

    public BIDBBusiTable() {
    }

    public BIDBBusiTable(BITableKey key) {
        super();
        this.connectionName = key.getDbName();
        this.schemaName = key.getSchema();
        this.tableName = key.getTableName();
        this.dbLink = key.getDBLink();
        // id takes only the table name, so tables with the same name in different schemas or
        // connections share an id while still being unequal.
        id = key.getTableName();
    }

    public BIDBBusiTable(String connectionName, String schemaName, String tableName, String dblink) {
        super();
        this.connectionName = connectionName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.dbLink = dblink;
        id = tableName;
    }

    // equals ignores case, so the hash is taken over lower-cased values
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((connectionName == null) ? 0 : connectionName.toLowerCase(Locale.ROOT).hashCode());
        result = prime * result
                + ((tableName == null) ? 0 : tableName.toLowerCase(Locale.ROOT).hashCode());
        result = prime * result
                + ((schemaName == null) ? 0 : schemaName.toLowerCase(Locale.ROOT).hashCode());
        result = prime * result
                + ((dbLink == null) ? 0 : dbLink.toLowerCase(Locale.ROOT).hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses instanceof, so a subclass with the same four names can compare equal. The fields
        // map and id play no part in equality.
        if (obj instanceof BIDBBusiTable
                && BIBaseUtils.stringEqualsIgnoreCase(connectionName, ((BIDBBusiTable)obj).connectionName)
                && BIBaseUtils.stringEqualsIgnoreCase(tableName, ((BIDBBusiTable)obj).tableName)
                && BIBaseUtils.stringEqualsIgnoreCase(schemaName, ((BIDBBusiTable)obj).schemaName)
                && BIBaseUtils.stringEqualsIgnoreCase(dbLink, ((BIDBBusiTable)obj).dbLink)) {
            return true;
        }
        return false;
    }



    @Override
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG).attr("connection_name", this.connectionName).attr("table_name", this.tableName).attr("schema_name", this.schemaName)
                .attr("dbLink", this.dbLink);
        // Fields are written in the map's key iteration order, and each BIBusiField emits its own
        // element nested inside this one.
        for (Iterator it = this.fields.keySet().iterator(); it.hasNext(); ) {
            fields.get(it.next()).writeXML(writer);
        }
        writer.end();
    }

    @Override
    public void readXML(final XMLableReader reader) {
        this.connectionName = reader.getAttrAsString("connection_name", "");
        this.tableName = reader.getAttrAsString("table_name", "");
        // Unlike connection and table name, a missing schema or link stays null, which hashCode
        // maps to 0.
        this.schemaName = reader.getAttrAsString("schema_name", null);
        this.dbLink = reader.getAttrAsString("dbLink", null);
        // Clearing first makes a read replace any fields already held instead of merging with
        // them.
        this.fields.clear();
        this.id = this.tableName;
        reader.readXMLObject(new XMLReadable() {
            @Override
            public void readXML(XMLableReader reader) {
                // Only child elements tagged BIBusiField are turned into fields, and other
                // children are skipped. Each field is stored under its name, so a later duplicate
                // name replaces an earlier one.
                if (reader.isChildNode() && reader.getTagName().equals(BIBusiField.XML_TAG)) {
                    BIBusiField field = new BIBusiField();
                    reader.readXMLObject(field);
                    BIDBBusiTable.this.fields.put(field.getFieldName(), field);
                }
            }
        });
    }

    @Override
    public boolean isETLTable() {
        return false;
    }

    @Override
    public void parseJSON(JSONObject jo) throws Exception {

    }
}
