/*
 * Keeps the columns added to database tables, grouped per table under a key built from database
 * name, schema, table name and database link. Group and formula relations sit in per-table sorted
 * sets ordered by field name, while each table has at most one union relation. The push methods
 * and readXML fill the three maps, the getters and iterators read them, and writeXML emits
 * everything in a form that readXML parses back. compare counts how many tables differ between two
 * instances so a caller can tell whether added columns changed.
 */
package com.fr.bi.aconfig.fieldrelation;

import com.fr.bi.data.BIAbstractFieldDefine;
import com.fr.bi.data.BITableKey;
import com.fr.general.ComparatorUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class BIAddedColumns implements XMLable {
    private static final long serialVersionUID = -4501047344590675646L;
    public static final String XML_TAG = "BIFieldRelation";
    public static final String FIELD_GROUP_RELATION = "GROUP_RELATION";
    public static final String FIELD_FORMULA_RELATION = "FORMULA_RELATION";

    /**
     * One sorted set of group relations per table, ordered and deduplicated by field name through
     * BFGComparator. Entries only enter through the push methods and readXML.
     */
    private HashMap<BITableKey, TreeSet<BIFieldGroupRelation>> fieldGroupMap = new HashMap<BITableKey, TreeSet<BIFieldGroupRelation>>();
    /**
     * Same layout as fieldGroupMap but for formula columns, sorted by BFFComparator; it is public,
     * so compare can read the other instance's map directly.
     */
    public HashMap<BITableKey, TreeSet<BIFieldFormulaRelation>> fieldFormulaMap = new HashMap<BITableKey, TreeSet<BIFieldFormulaRelation>>();
    /**
     * One union relation per table key; a later push for the same key replaces the earlier
     * relation instead of merging.
     */
    public HashMap<BITableKey, BIFieldUnionRelation> fieldUnionMap = new HashMap<BITableKey, BIFieldUnionRelation>();

    public BIAddedColumns() {
    }

    /**
     * Concatenates the table's group relations followed by its formula relations, each already in
     * field-name order; for example 2 group and 3 formula relations give an array of 5 with the
     * formulas at indexes 2 to 4. An unknown table gives an empty array.
     */
    public BIAbstractFieldDefine[] getAllAddedField(String dbname, String schema, String tableName, String dbLink) {
        BIFieldGroupRelation[] groupRelations = getFieldGroupRelation(dbname, schema, tableName, dbLink);
        BIFieldFormulaRelation[] formularRelations = getFieldFormulaRelation(dbname, schema, tableName, dbLink);
        BIAbstractFieldDefine[] arr = new BIAbstractFieldDefine[groupRelations.length + formularRelations.length];
        for (int i = 0; i < groupRelations.length; i++) {
            arr[i] = groupRelations[i];
        }
        for (int j = 0; j < formularRelations.length; j++) {
            arr[j + groupRelations.length] = formularRelations[j];
        }
        return arr;
    }

    /**
     * Creates the table's set on first use, otherwise adds to it. Because the comparator looks
     * only at field names, TreeSet.add ignores a relation whose field name is already present, so
     * the first one read for that name is kept.
     */
    private void pushFieldGroupRelation(BIFieldGroupRelation relation) {
        BITableKey oringnalTabKey = new BITableKey(relation.getDbName(), relation.getSchema(), relation.getTableName(), relation.getDBLink());
        TreeSet<BIFieldGroupRelation> set = fieldGroupMap.get(oringnalTabKey);
        if (set == null) {
            set = new TreeSet<BIFieldGroupRelation>(new BFGComparator());
            set.add(relation);
            fieldGroupMap.put(oringnalTabKey, set);
        } else {
            set.add(relation);
        }
    }

    /**
     * Formula counterpart of pushFieldGroupRelation, with the same first-name-wins behavior inside
     * a table.
     */
    private void pushFieldFormulaRelation(BIFieldFormulaRelation relation) {
        BITableKey oringnalTabKey = new BITableKey(relation.getDbName(), relation.getSchema(), relation.getTableName(), relation.getDBLink());
        TreeSet<BIFieldFormulaRelation> set = fieldFormulaMap.get(oringnalTabKey);
        if (set == null) {
            set = new TreeSet<BIFieldFormulaRelation>(new BFFComparator());
            set.add(relation);
            fieldFormulaMap.put(oringnalTabKey, set);
        } else {
            set.add(relation);
        }
    }

    /**
     * The key comes from getSchemaName here, whereas group and formula keys come from getSchema;
     * put replaces any union relation already stored for that table.
     */
    public void pushFieldUnionRelation(BIFieldUnionRelation relation) {
        BITableKey oringnalTabKey = new BITableKey(relation.getDbName(), relation.getSchemaName(), relation.getTableName(), relation.getDBLink());
        fieldUnionMap.put(oringnalTabKey, relation);
    }

    /**
     * All three iterators run over the live maps, so Iterator.remove or Map.Entry.setValue changes
     * this object.
     */
    public Iterator<Map.Entry<BITableKey, BIFieldUnionRelation>> getFieldUnionRelationIter() {
        return fieldUnionMap.entrySet().iterator();
    }

    public Iterator<Map.Entry<BITableKey, TreeSet<BIFieldGroupRelation>>> getFieldGroupIter() {
        return fieldGroupMap.entrySet().iterator();
    }

    public Iterator<Map.Entry<BITableKey, TreeSet<BIFieldFormulaRelation>>> getFieldFormularIter() {
        return fieldFormulaMap.entrySet().iterator();
    }

    /**
     * Removes nothing unless the key equals one built from the same four table coordinates used by
     * pushFieldUnionRelation.
     */
    public void removeFieldUnionRelation(BITableKey oringnalTabKey) {
        fieldUnionMap.remove(oringnalTabKey);
    }

    /**
     * Replaces the table's whole set rather than merging into it. Duplicate field names in the
     * array collapse to the first occurrence, and an empty array stores an empty set instead of
     * removing the key.
     */
    public void pushFieldGroupRelationsInATable(String dbName, String schema, String tableName, String dbLink, BIFieldGroupRelation[] relations) {
        BITableKey oringnalTabKey = new BITableKey(dbName, schema, tableName, dbLink);
        TreeSet<BIFieldGroupRelation> set = new TreeSet<BIFieldGroupRelation>(new BFGComparator());
        for (int i = 0; i < relations.length; i++) {
            set.add(relations[i]);
        }
        fieldGroupMap.put(oringnalTabKey, set);
    }

    public void pushFieldFormulaRelationsInATable(String dbName, String schema, String tableName, String dbLink, BIFieldFormulaRelation[] relations) {
        BITableKey oringnalTabKey = new BITableKey(dbName, schema, tableName, dbLink);
        TreeSet<BIFieldFormulaRelation> set = new TreeSet<BIFieldFormulaRelation>(new BFFComparator());
        for (int i = 0; i < relations.length; i++) {
            set.add(relations[i]);
        }
        fieldFormulaMap.put(oringnalTabKey, set);
    }

    /**
     * Copies the table's set into a new array in field-name order; a table with no entry gives an
     * empty array, never null. The relation objects themselves are shared with the set.
     */
    public BIFieldFormulaRelation[] getFieldFormulaRelation(final String dbname, final String schema, final String tableName, String dbLink) {
        BITableKey oringnalTabKey = new BITableKey(dbname, schema, tableName, dbLink);
        TreeSet<BIFieldFormulaRelation> set = fieldFormulaMap.get(oringnalTabKey);
        if (set == null) {
            return new BIFieldFormulaRelation[0];
        }
        BIFieldFormulaRelation[] relations = new BIFieldFormulaRelation[set.size()];
        int i = 0;
        Iterator<BIFieldFormulaRelation> iter = set.iterator();
        while (iter.hasNext()) {
            relations[i] = iter.next();
            i++;
        }
        return relations;
    }

    /**
     * Returns null when the table has no union relation, unlike the array getters.
     */
    public BIFieldUnionRelation getFieldUnionRelation(String dbname, String schema, String tableName, String dbLink) {
        BITableKey oringnalTabKey = new BITableKey(dbname, schema, tableName, dbLink);
        return fieldUnionMap.get(oringnalTabKey);
    }

    /**
     * Group counterpart of getFieldFormulaRelation: an empty array for an unknown table, otherwise
     * the set's elements in field-name order.
     */
    public BIFieldGroupRelation[] getFieldGroupRelation(final String dbname, final String schema, final String tableName, String dbLink) {
        BITableKey oringnalTabKey = new BITableKey(dbname, schema, tableName, dbLink);
        TreeSet<BIFieldGroupRelation> set = fieldGroupMap.get(oringnalTabKey);
        if (set == null) {
            return new BIFieldGroupRelation[0];
        }
        BIFieldGroupRelation[] relations = new BIFieldGroupRelation[set.size()];
        int i = 0;
        Iterator<BIFieldGroupRelation> iter = set.iterator();
        while (iter.hasNext()) {
            relations[i] = iter.next();
            i++;
        }
        return relations;
    }

    /**
     * Reads each child element by tag name and routes it to the matching push method; unrecognised
     * tags are skipped. The three union tags all land in fieldUnionMap, so when several name the
     * same table the last one read wins.
     */
    public void readXML(XMLableReader reader) {
        final BIAddedColumns bis = this;
        reader.readXMLObject(new XMLReadable() {
            public void readXML(XMLableReader reader) {
                if (reader.isChildNode()) {
                    if (ComparatorUtils.equals(reader.getTagName(), "BIFieldGroupRelation")) {
                        BIFieldGroupRelation relation = new BIFieldGroupRelation();
                        reader.readXMLObject(relation);
                        bis.pushFieldGroupRelation(relation);
                    } else if (ComparatorUtils.equals(reader.getTagName(), BIFieldFormulaRelation.XML_TAG)) {
                        BIFieldFormulaRelation relation = new BIFieldFormulaRelation();
                        reader.readXMLObject(relation);
                        bis.pushFieldFormulaRelation(relation);
                    } else if (ComparatorUtils.equals(reader.getTagName(), "BITwoFieldUnionRelation")) {
                        BITwoFieldUnionRelation relation = new BITwoFieldUnionRelation();
                        reader.readXMLObject(relation);
                        bis.pushFieldUnionRelation(relation);
                    } else if (ComparatorUtils.equals(reader.getTagName(), "BIOneFieldUnionRelation")) {
                        BIOneFieldUnionRelation relation = new BIOneFieldUnionRelation();
                        reader.readXMLObject(relation);
                        bis.pushFieldUnionRelation(relation);
                    } else if (ComparatorUtils.equals(reader.getTagName(), "BIOneFieldIsometricUnionRelation")) {
                        BIOneFieldIsometricUnionRelation relation = new BIOneFieldIsometricUnionRelation();
                        reader.readXMLObject(relation);
                        bis.pushFieldUnionRelation(relation);
                    }
                }
            }
        });

    }

    /**
     * Writes group relations, then formula relations, then union relations inside one XML_TAG
     * element. Table order follows HashMap iteration and is not fixed, but within a table
     * relations come out in field-name order.
     */
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG);
        Iterator<BITableKey> iterator = fieldGroupMap.keySet().iterator();
        while (iterator.hasNext()) {
            TreeSet<BIFieldGroupRelation> set = fieldGroupMap.get(iterator.next());
            if (set != null) {
                for (BIFieldGroupRelation group : set) {
                    group.writeXML(writer);
                }
            }
        }
        Iterator<BITableKey> iterator2 = fieldFormulaMap.keySet().iterator();
        while (iterator2.hasNext()) {
            TreeSet<BIFieldFormulaRelation> set = fieldFormulaMap.get(iterator2.next());
            if (set != null) {
                for (BIFieldFormulaRelation relation : set) {
                    relation.writeXML(writer);
                }
            }
        }

        Iterator<BITableKey> iterator3 = fieldUnionMap.keySet().iterator();
        while (iterator3.hasNext()) {
            fieldUnionMap.get(iterator3.next()).writeXML(writer);
        }
        writer.end();
    }

    /**
     * HashMap.clone copies only the map, so the clone gets new maps but shares the TreeSets and
     * relation objects. Adding to an existing table's set in either instance shows up in both,
     * while putting a new key affects only one.
     */
    public Object clone() throws CloneNotSupportedException {
        BIAddedColumns biColumn = (BIAddedColumns) super.clone();
        biColumn.fieldFormulaMap = (HashMap<BITableKey, TreeSet<BIFieldFormulaRelation>>) this.fieldFormulaMap.clone();
        biColumn.fieldGroupMap = (HashMap<BITableKey, TreeSet<BIFieldGroupRelation>>) this.fieldGroupMap.clone();
        biColumn.fieldUnionMap = (HashMap<BITableKey, BIFieldUnionRelation>) this.fieldUnionMap.clone();
        return biColumn;
    }

    /**
     * Counts one difference per table and per kind of relation. Example: this has formula sets for
     * tables A and B, sc has A with equal relations plus C with one relation, so B adds 1, C adds
     * 1 and the result is 2.
     */
    public int compare(final BIAddedColumns sc) {
        // 判定该字段是否发生了改变
        if (sc == null) {
            // With no other instance, every map entry counts, including tables whose sets are
            // empty.
            return this.fieldFormulaMap.size() + this.fieldGroupMap.size() + this.fieldUnionMap.size();
        } else {
            int n = 0;
            for (Map.Entry<BITableKey, TreeSet<BIFieldFormulaRelation>> entry : this.fieldFormulaMap.entrySet()) {
                if (sc.fieldFormulaMap.containsKey(entry.getKey())) {
                    if (!sameRelations(entry.getValue(), sc.fieldFormulaMap.get(entry.getKey()))) {
                        n++;
                    }
                } else {
                    if (entry.getValue().size() > 0) {
                        n++;
                    }
                }
            }
            // Catches tables present only in sc; an empty set there counts as no change, matching
            // the check above.
            for (Map.Entry<BITableKey, TreeSet<BIFieldFormulaRelation>> entry : sc.fieldFormulaMap
                    .entrySet()) {
                if (!this.fieldFormulaMap.containsKey(entry.getKey())) {
                    if (entry.getValue().size() > 0) {
                        n++;
                    }
                }
            }
            for (Map.Entry<BITableKey, TreeSet<BIFieldGroupRelation>> entry : this.fieldGroupMap.entrySet()) {
                if (sc.fieldGroupMap.containsKey(entry.getKey())) {
                    if (!sameRelations(entry.getValue(), sc.fieldGroupMap.get(entry.getKey()))) {
                        n++;
                    }
                } else {
                    if (entry.getValue().size() > 0) {
                        n++;
                    }
                }
            }
            for (Map.Entry<BITableKey, TreeSet<BIFieldGroupRelation>> entry : sc.fieldGroupMap
                    .entrySet()) {
                if (!this.fieldGroupMap.containsKey(entry.getKey())) {
                    if (entry.getValue().size() > 0) {
                        n++;
                    }
                }
            }
            // Union relations have no emptiness rule: a table missing on either side always
            // counts, and present pairs are compared with ComparatorUtils.equals.
            for (Map.Entry<BITableKey, BIFieldUnionRelation> entry : this.fieldUnionMap
                    .entrySet()) {
                if (sc.fieldUnionMap.containsKey(entry.getKey())) {
                    if (!ComparatorUtils.equals(entry.getValue(), sc.fieldUnionMap.get(entry.getKey()))) {
                        n++;
                    }
                } else {
                    n++;
                }
            }
            for (Map.Entry<BITableKey, BIFieldUnionRelation> entry : sc.fieldUnionMap
                    .entrySet()) {
                if (!this.fieldUnionMap.containsKey(entry.getKey())) {
                    n++;
                }
            }
            return n;
        }
    }

    /**
     * Relies on both sets being ordered by field name so elements pair up position by position.
     * The size check runs first, which guarantees ib.next() never runs out while ia still has
     * elements.
     */
    private static boolean sameRelations(TreeSet<?> a, TreeSet<?> b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.size() != b.size()) {
            return false;
        }
        Iterator<?> ia = a.iterator();
        Iterator<?> ib = b.iterator();
        while (ia.hasNext()) {
            if (!ComparatorUtils.equals(ia.next(), ib.next())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Orders by field name alone, so two relations with the same name are treated as the same
     * element; field names must be non-null for compareTo to work.
     */
    private class BFGComparator implements Comparator<BIFieldGroupRelation> {
        public int compare(BIFieldGroupRelation o1, BIFieldGroupRelation o2) {
            return o1.getFieldName().compareTo(o2.getFieldName());
        }

    }

    private class BFFComparator implements Comparator<BIFieldFormulaRelation> {
        public int compare(BIFieldFormulaRelation o1, BIFieldFormulaRelation o2) {
            return o1.getFieldName().compareTo(o2.getFieldName());
        }

    }
}
