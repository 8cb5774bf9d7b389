/*
 * Holds a directed relation from a primary key field to a foreign key field, in the form relations
 * take in XML and JSON. The matching methods compare a field's table coordinates (connection,
 * schema, table, db link), and some also compare its field name. The static readField and
 * writeField pair wraps each field in its own tag with the db link as an attribute, and
 * BITableFieldRelation reuses them. clone copies both fields, and equality and hash depend on both
 * fields in order.
 */
package com.fr.bi.aconfig;

import com.fr.bi.data.BITableField;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;

/**
 * Directed relation from a primary key field to a foreign key field.
 */
public class BITableRelation implements XMLable, Serializable, Cloneable {
    private static final long serialVersionUID = -6419733612367392375L;
    public static final String XML_TAG = "BITableRelation";

    private BITableField primaryKey;
    private BITableField foreignKey;

    public BITableRelation() {
    }

    public BITableRelation(BITableField primaryKey, BITableField foreignKey) {
        this.primaryKey = primaryKey;
        this.foreignKey = foreignKey;
    }

    public BITableRelation(String pDb, String pSchema, String pTable, String pShowName, String pDbLink, String pField,
                           String fDb, String fSchema, String fTable, String fShowName, String fDbLink, String fField) {
        this(new BITableField(pDb, pSchema, pTable, pShowName, pDbLink, pField),
                new BITableField(fDb, fSchema, fTable, fShowName, fDbLink, fField));
    }

    public BITableField getPrimaryKey() {
        return primaryKey;
    }

    public BITableField getForeignKey() {
        return foreignKey;
    }

    public boolean matchForeignKey(String db, String schema, String table, String dbLink) {
        return matchTable(foreignKey, db, schema, table, dbLink);
    }

    public boolean matchForeignKey(String db, String schema, String table, String dbLink, String field) {
        return matchTable(foreignKey, db, schema, table, dbLink) && ComparatorUtils.equals(foreignKey.getFieldName(), field);
    }

    public boolean matchPrimaryKey(String db, String schema, String table, String dbLink, String field) {
        return matchTable(primaryKey, db, schema, table, dbLink) && ComparatorUtils.equals(primaryKey.getFieldName(), field);
    }

    static boolean matchTable(BITableField f, String db, String schema, String table, String dbLink) {
        // Builds a probe field from the coordinates, with a null show name and field name, and
        // lets tableEquals decide which parts count. A null field never matches.
        return f != null && f.tableEquals(new BITableField(db, schema, table, null, dbLink, null));
    }

    public boolean isSelfRelation() {
        // Compares the two keys from createKey, so this is true when both sides lie in the same
        // table.
        return getPrimaryKey().createKey().tableEquals(getForeignKey().createKey());
    }

    public JSONObject createJSON(BITableTranslater primaryTT, BITableTranslater foreignTT) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("primaryKey", primaryKey.createJSON(primaryTT));
        jo.put("foreignKey", foreignKey.createJSON(foreignTT));
        return jo;
    }

    public void parseJSON(JSONObject jo) throws Exception {
        primaryKey = new BITableField();
        // The fields are replaced in order, so if the foreign key fails to parse, the primary key
        // has already been replaced.
        primaryKey.parseJSON(jo.getJSONObject("primaryKey"));
        foreignKey = new BITableField();
        foreignKey.parseJSON(jo.getJSONObject("foreignKey"));
    }

    public JSONObject asJsonOfPrimaryKeyField(BITableTranslater tt) throws Exception {
        return primaryKey.createJSON(tt);
    }

    public JSONObject asJsonOfForeignKeyField(BITableTranslater tt) throws Exception {
        return foreignKey.createJSON(tt);
    }

    @Override
    public void readXML(XMLableReader reader) {
        // Each child is read in turn, and tags other than primary and foreign are ignored.
        if (reader.isChildNode() && !reader.isAttr()) {
            String tagName = reader.getTagName();
            if (ComparatorUtils.equals(tagName, "primary")) {
                primaryKey = readField(reader);
            } else if (ComparatorUtils.equals(tagName, "foreign")) {
                foreignKey = readField(reader);
            }
        }
    }

    /**
     * BITableField keeps no link in XML, so it is an attribute of the wrapping tag.
     */
    static BITableField readField(XMLableReader reader) {
        // The attribute is read before readXMLObject moves into the field's content. It is set
        // afterwards, so it wins over anything the field read.
        String dbLink = reader.getAttrAsString("dbLink", null);
        BITableField field = new BITableField();
        reader.readXMLObject(field);
        field.setDBLink(dbLink);
        return field;
    }

    static void writeField(XMLPrintWriter writer, String tag, BITableField field) {
        // A null field is skipped and reads back as null.
        if (field != null) {
            writer.startTAG(tag).attr("dbLink", field.getDBLink());
            field.writeXML(writer);
            writer.end();
        }
    }

    @Override
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG);
        writeField(writer, "primary", primaryKey);
        writeField(writer, "foreign", foreignKey);
        writer.end();
    }

    @Override
    public Object clone() {
        BITableRelation r;
        try {
            r = (BITableRelation) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        // The fields are deep-copied, so editing the clone's fields leaves the original unchanged.
        r.primaryKey = primaryKey == null ? null : (BITableField) primaryKey.clone();
        r.foreignKey = foreignKey == null ? null : (BITableField) foreignKey.clone();
        return r;
    }

    @Override
    public int hashCode() {
        // Order matters: for most values, swapping the primary and foreign keys changes the hash.
        return 31 * (primaryKey == null ? 0 : primaryKey.hashCode()) + (foreignKey == null ? 0 : foreignKey.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BITableRelation
                && ComparatorUtils.equals(primaryKey, ((BITableRelation) obj).primaryKey)
                && ComparatorUtils.equals(foreignKey, ((BITableRelation) obj).foreignKey);
    }

    @Override
    public String toString() {
        // Prints as primary->foreign, with null for a missing side.
        return primaryKey + "->" + foreignKey;
    }
}
