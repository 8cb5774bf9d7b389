/*
 * Holds a relation between two fields as edited in the settings pane, with the first field as the
 * primary side. It can be built from a BITableRelation, primary key first. It reuses that class's
 * static helpers to match tables and to read and write each field inside a first or second tag.
 * asJsonOfOtherField takes a field given by its coordinates and returns the JSON of its
 * counterpart. Equality and hash follow both fields in order, so swapping them gives a different
 * relation.
 */
package com.fr.bi.aconfig;

import com.fr.bi.data.BITableField;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

/**
 * A relation between two fields as the setting pane keeps it; the first field is the primary side.
 */
public class BITableFieldRelation implements XMLable {
    public static final String XML_TAG = "BITableFieldRelation";

    private BITableField firstField;
    private BITableField secondField;

    public BITableFieldRelation() {
    }

    public BITableFieldRelation(BITableRelation relation) {
        this(relation.getPrimaryKey(), relation.getForeignKey());
    }

    public BITableFieldRelation(BITableField firstField, BITableField secondField) {
        this.firstField = firstField;
        this.secondField = secondField;
    }

    public BITableField getFirstField() {
        return firstField;
    }

    public BITableField getSecondField() {
        return secondField;
    }

    private static boolean matchField(BITableField f, String conn, String schema, String table, String dbLink, String field) {
        // The table check is BITableRelation.matchTable, which is false for a null field; the
        // field names must also be equal.
        return BITableRelation.matchTable(f, conn, schema, table, dbLink) && ComparatorUtils.equals(f.getFieldName(), field);
    }

    public boolean containsField(String conn, String schema, String table, String dbLink, String field) {
        // True when either side matches the given coordinates and field name.
        return matchField(firstField, conn, schema, table, dbLink, field) || matchField(secondField, conn, schema, table, dbLink, field);
    }

    /**
     * The field on the other side of the given one; is_primary tells whether that other field is
     * the primary (first) side.
     */
    public JSONObject asJsonOfOtherField(String conn, String schema, String md5Table, String tableName, String dbLink, String field,
                                         BITableTranslater firstTT, BITableTranslater secondTT) throws Exception {
        // Only the first side is tested, with md5Table as the table to match. If it does not
        // match, the second side is taken as the given field. For example, when the first side
        // matches, the second field's JSON is returned with is_primary false.
        boolean givenIsFirst = matchField(firstField, conn, schema, md5Table, dbLink, field);
        JSONObject jo = givenIsFirst ? secondField.createJSON(secondTT) : firstField.createJSON(firstTT);
        jo.put("is_primary", !givenIsFirst);
        return jo;
    }

    @Override
    public void readXML(XMLableReader reader) {
        // Called once per child tag. Each first or second tag carries one field, with its dbLink
        // attribute.
        if (reader.isChildNode() && !reader.isAttr()) {
            String tagName = reader.getTagName();
            if (ComparatorUtils.equals(tagName, "first")) {
                firstField = BITableRelation.readField(reader);
            } else if (ComparatorUtils.equals(tagName, "second")) {
                secondField = BITableRelation.readField(reader);
            }
        }
    }

    @Override
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG);
        // A null field writes no tag, so it reads back as null.
        BITableRelation.writeField(writer, "first", firstField);
        BITableRelation.writeField(writer, "second", secondField);
        writer.end();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public int hashCode() {
        return 31 * (firstField == null ? 0 : firstField.hashCode()) + (secondField == null ? 0 : secondField.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BITableFieldRelation
                && ComparatorUtils.equals(firstField, ((BITableFieldRelation) obj).firstField)
                && ComparatorUtils.equals(secondField, ((BITableFieldRelation) obj).secondField);
    }
}
