/*
 * Models a derived table built by applying a list of ETL operators to one or more parent tables,
 * which can be ETL, Excel, SQL or database tables, so the tables form a tree. If the first
 * operator adds columns, the table's columns, cube index and keys are built from the first parent
 * plus one piece per operator, and each operator has its own MD5-based table name. Otherwise the
 * first operator alone produces the table. parseJSON or transTableKey derive operator names from
 * the parents' names and each operator's own value, so parents must be in place before either
 * runs. The whole state round-trips through XML and JSON.
 */
package com.fr.bi.aconfig;

import com.fr.bi.aconfig.etloprator.BIETLJSONCreator;
import com.fr.bi.aconfig.etloprator.BIETLOprator;
import com.fr.bi.aconfig.etloprator.BIETLOpratorCreator;
import com.fr.bi.aconfig.etloprator.BIFieldUnionRelationOprator;
import com.fr.bi.aconfig.etloprator.BITableColumnRowTransOprator;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.build.CompositeCubeTable;
import com.fr.bi.cube.engine.store.BIETLTableKey;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.cube.engine.utils.BIMD5Utils;
import com.fr.bi.data.BITableKey;
import com.fr.bi.data.db.BIColumn;
import com.fr.bi.data.db.BITable;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BIETLBusiTable extends BIMD5BusiTable {
    public static final String XML_TAG = "BIETLBusiTable";

    /**
     * Returns the internal list itself, not a copy, so a caller that changes it changes this
     * table's parents.
     */
    public ArrayList<BIAbstractBusiTable> getParents() {
        return parents;
    }

    /**
     * Applied in order. The first operator decides whether this table is a column-adding
     * composition or a standalone result. When the list is empty, the table stands in for its
     * first parent.
     */
    private ArrayList<BIETLOprator> oprators = new ArrayList<BIETLOprator>();
    /**
     * Index 0 is the base parent. Its columns and index come first in column-adding mode, and it
     * is used directly when there are no operators.
     */
    private ArrayList<BIAbstractBusiTable> parents = new ArrayList<BIAbstractBusiTable>();

    /**
     * ETL tables share this fixed connection name. It is hashed into the MD5 name of any ETL table
     * that uses this one as a parent.
     */
    public BIETLBusiTable() {
        this.connectionName = "__FR_BI_ETL__";
    }

    /**
     * Both lists are copied, so later changes to the caller's lists do not reach this table.
     */
    public BIETLBusiTable(List<BIETLOprator> oprators, List<BIAbstractBusiTable> parents) {
        this.connectionName = "__FR_BI_ETL__";
        this.parents = new ArrayList<BIAbstractBusiTable>(parents);
        this.oprators = new ArrayList<BIETLOprator>(oprators);
    }

    public BITable getBiTable() {
        if (biTable == null) {
            // With no operators, the parent's table is returned and nothing is cached here, so
            // every call goes back to the parent.
            if (oprators.isEmpty()){
                return parents.get(0).getBiTable();
            }
            this.biTable = new BITable(null, md5TableName, null);
            // Column-adding mode lists the base parent's columns first, then each operator's
            // columns in operator order. For example, a parent with 3 columns and two operators
            // adding 1 and 2 columns gives 6 columns.
            if (oprators.get(0).isColumnAddOprator()) {
                BITable base = parents.get(0).getBiTable();
                for (int i = 0; i < base.getBIColumnLength(); i++) {
                    biTable.addColumn(base.getBIColumn(i));
                }
                for (int i = 0; i < oprators.size(); i++) {
                    BITable table = oprators.get(i).createBITable(this);
                    for (Iterator it = table.getBIColumnIterator(); it.hasNext(); ) {
                        biTable.addColumn((BIColumn) it.next());
                    }
                }
            } else {
                // The empty table made above is replaced by whatever the first operator builds.
                biTable = oprators.get(0).createBITable(this);
            }
        }
        return biTable;
    }

    /**
     * Checks operator names first, then searches the parents recursively, then this table's MD5
     * name. A match anywhere in the subtree counts.
     */
    public boolean isNameInTable(String tableName) {
        for (int i = 0; i < oprators.size(); i++) {
            if (ComparatorUtils.equals(tableName, oprators.get(i).getTableName())) {
                return true;
            }
        }
        for (int i = 0; i < parents.size(); i++) {
            if (parents.get(i).isNameInTable(tableName)) {
                return true;
            }
        }
        return ComparatorUtils.equals(tableName, md5TableName);
    }

    /**
     * Returns the ETL table in this subtree that owns the name. That is this table when the name
     * is its MD5 name or one of its operators' names. Otherwise it is the first depth-first match
     * among ETL parents. Non-ETL parents are skipped, and null means no owner was found.
     */
    public BIETLBusiTable getETLBusiTable(String tableName) {
        if (ComparatorUtils.equals(tableName, md5TableName)) {
            return this;
        }
        for (int i = 0; i < oprators.size(); i++) {
            if (ComparatorUtils.equals(oprators.get(i).getTableName(), tableName)) {
                return this;
            }
        }
        for (int i = 0; i < parents.size(); i++) {
            BIAbstractBusiTable parent = parents.get(i);
            if (parent.isETLTable()) {
                BIETLBusiTable table = ((BIETLBusiTable) parent).getETLBusiTable(tableName);
                if (table != null) {
                    return table;
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // MD5 names are compared ignoring case. Operators and parents are compared as lists, so
        // their order matters.
        return obj instanceof BIETLBusiTable && BIBaseUtils.stringEqualsIgnoreCase(this.md5TableName, ((BIETLBusiTable) obj).md5TableName)
                && ComparatorUtils.equals(this.oprators, ((BIETLBusiTable) obj).oprators)
                && ComparatorUtils.equals(this.parents, ((BIETLBusiTable) obj).parents);
    }

    /**
     * Gathers the parents' keys, then adds this table's own. That is one key for its MD5 name, or
     * in column-adding mode one key per operator name instead. Each key carries the depth from
     * getParentLength, and the set keeps one copy of equal keys.
     */
    public Set<BITableKey> createTableKeys() {
        Set<BITableKey> keys = new HashSet<BITableKey>();
        for (int i = 0; i < parents.size(); i++) {
            keys.addAll(parents.get(i).createTableKeys());
        }
        if (oprators.isEmpty() || !oprators.get(0).isColumnAddOprator()) {
            keys.add(new BIETLTableKey(getMd5TableName(), getName(), getParentLength()));
        } else {
            for (int i = 0; i < oprators.size(); i++) {
                keys.add(new BIETLTableKey(oprators.get(i).getTableName(), getName(), getParentLength()));
            }
        }
        return keys;
    }


    /**
     * Returns the same keys as createTableKeys plus a plain BITableKey built from the connection,
     * schema and table names. Parents still contribute only their createTableKeys result.
     */
    public Set<BITableKey> createAllTableKeys() {
        Set<BITableKey> keys = new HashSet<BITableKey>();
        for (int i = 0; i < parents.size(); i++) {
            keys.addAll(parents.get(i).createTableKeys());
        }
        if (oprators.isEmpty() || !oprators.get(0).isColumnAddOprator()) {
            keys.add(new BIETLTableKey(getMd5TableName(), getName(), getParentLength()));
        } else {
            for (int i = 0; i < oprators.size(); i++) {
                keys.add(new BIETLTableKey(oprators.get(i).getTableName(), getName(), getParentLength()));
            }
        }
        keys.add(new BITableKey(connectionName, schemaName, md5TableName, tableName, dbLink));
        return keys;
    }

    /**
     * Rebuilds the field map from the computed table's columns, mapping each column's SQL type to
     * a field type. Fields that no longer have a matching column are dropped. The LinkedHashMap
     * keeps column order.
     */
    protected Map<String, BIBusiField> synchronousFieldsInforFromDB() throws Exception {
        Map<String, BIBusiField> newFields = new LinkedHashMap<String, BIBusiField>();
        BITable table = getBiTable();
        List<BIBusiField> res = new ArrayList<BIBusiField>();
        for (int i = 0, len = table.getBIColumnLength(); i < len; i++) {
            BIColumn column = table.getBIColumn(i);
            BIBusiField field = new BIBusiField(column.getColumnName(), BIBaseUtils.checkColumnTypeFromClass(BIBaseUtils.checkColumnClassTypeFromSQL(column.getType())));
            res.add(field);
        }
        for (BIBusiField field : res) {
            String name = field.getFieldName();
            boolean useable = true;
            // An existing field of the same name keeps its usability flag. New names get theirs
            // from isFieldUseable.
            BIBusiField requiredField = this.fields.get(name);
            if (requiredField != null) {
                useable = requiredField.isUsable();
            }
            if (requiredField == null) {
                useable = isFieldUseable(name);
            }
            field.setUsable(useable);
            newFields.put(name, field);
        }
        return newFields;
    }

    /**
     * Fields are marked unusable only when the first operator is a field-union-relation operator
     * that added them. Every other name is usable.
     */
    private boolean isFieldUseable(String name) {
        if (!oprators.isEmpty() && (oprators.get(0) instanceof BIFieldUnionRelationOprator)) {
            return !((BIFieldUnionRelationOprator) oprators.get(0)).containsAddField(name);
        }
        return true;
    }

    /**
     * Gives the tree depth as one more than the deepest parent. For example, parents at depth 1
     * and 3 give 4.
     */
    protected int getParentLength() {
        int parentLength = 0;
        for (int i = 0; i < parents.size(); i++) {
            parentLength = Math.max(parentLength, parents.get(i).getParentLength());
        }
        return parentLength + 1;
    }

    public boolean isETLTable() {
        return true;
    }

    /**
     * Looks an operator up by its generated table name and returns null when none matches.
     */
    public BIETLOprator getETLOprator(String name) {
        for (int i = 0; i < oprators.size(); i++) {
            if (ComparatorUtils.equals(oprators.get(i).getTableName(), name)) {
                return oprators.get(i);
            }
        }
        return null;
    }

    /**
     * Follows the same layout as getBiTable. Slot 0 holds the base parent's index and slot i the
     * index from operator i-1, so two operators give an array of length 3 for the composite.
     * Without column-adding, the first operator builds the whole index.
     */
    public CubeTable getTableIndex(){
        if (oprators == null || oprators.isEmpty()) {
            return parents.get(0).getTableIndex();
        }
        if (oprators.get(0).isColumnAddOprator()){
            CompositeCubeTable tablex = new CompositeCubeTable(this);
            CubeTable[] cotx = new CubeTable[oprators.size()+1];
            cotx[0] = parents.get(0).getTableIndex();
            for (int i = 1; i < cotx.length; i++) {
                cotx[i] = oprators.get(i-1).createTableIndex(this);
            }
            tablex.initColumns(cotx);
            return tablex;
        }else {
            return oprators.get(0).createTableIndex(this);
        }
    }

    /**
     * Uses the same layout as getTableIndex, but calls the generating variants on both the parent
     * and the operators.
     */
    public CubeTable getGeneratingTableIndex(){
        if (oprators == null || oprators.isEmpty()) {
            return parents.get(0).getGeneratingTableIndex();
        }if (oprators.get(0).isColumnAddOprator()){
            CompositeCubeTable tablex = new CompositeCubeTable(this);
            CubeTable[] cotx = new CubeTable[oprators.size()+1];
            cotx[0] = parents.get(0).getGeneratingTableIndex();
            for (int i = 1; i < cotx.length; i++) {
                cotx[i] = oprators.get(i-1).createGeneratingTableIndex(this);
            }
            tablex.initColumns(cotx);
            return tablex;
        }else {
            return oprators.get(0).createGeneratingTableIndex(this);
        }
    }

    /**
     * When the attribute is missing, the MD5 name falls back to the plain table name. fields and
     * parents are cleared but oprators is not, so reading into a table that already has operators
     * appends to them.
     */
    public void readXML(XMLableReader reader) {
        tableName = reader.getAttrAsString("table_name", "");
        schemaName = reader.getAttrAsString("schema_name", null);
        dbLink = reader.getAttrAsString("dbLink", null);
        md5TableName = reader.getAttrAsString("md5_table_name", tableName);
        fields.clear();
        parents.clear();
        reader.readXMLObject(new XMLReadable() {
            public void readXML(XMLableReader reader) {
                // Attribute events are ignored, so only child elements are dispatched by tag.
                if (reader.isChildNode() && !reader.isAttr()) {
                    if (reader.getTagName().equals("BIBusiField")) {
                        BIBusiField field = new BIBusiField();
                        reader.readXMLObject(field);
                        fields.put(field.getFieldName(), field);
                    } else if (reader.getTagName().equals(XML_TAG)) {
                        BIAbstractBusiTable table= new BIETLBusiTable();
                        reader.readXMLObject(table);
                        parents.add(table);
                    } else if (reader.getTagName().equals(BIExcelBusiTable.XML_TAG)) {
                        BIAbstractBusiTable excelTable= new BIExcelBusiTable();
                        reader.readXMLObject(excelTable);
                        parents.add(excelTable);
                    } else if (reader.getTagName().equals("BISQLBusiTable")) {
                        BIAbstractBusiTable table= new BISQLBusiTable();
                        reader.readXMLObject(table);
                        parents.add(table);
                    } else if (reader.getTagName().equals("BIDBBusiTable") || reader.getTagName().equals(BIIDBusiTable.XML_TAG)) {
                        BIAbstractBusiTable table = reader.getTagName().equals("BIDBBusiTable") ? new BIDBBusiTable() : new BIIDBusiTable();
                        reader.readXMLObject(table);
                        parents.add(table);
                    } else {
                        // Any tag that is not a field or a known table type goes to the operator
                        // factory. A null result means the tag is unknown, and it is skipped.
                        BIETLOprator oprator = BIETLOpratorCreator.createOpratorByType(reader.getTagName());
                        if (oprator != null) {
                            reader.readXMLObject(oprator);
                            oprators.add(oprator);
                        }
                    }
                }
            }
        });
    }

    /**
     * Writes fields, then operators, then parents, each list in its own order. readXML dispatches
     * by tag, so it reads them back into the right lists.
     */
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG).attr("md5_table_name", md5TableName).attr("table_name", tableName).attr("schema_name", schemaName).attr("dbLink", dbLink);
        for (BIBusiField field : fields.values()) {
            field.writeXML(writer);
        }
        for (BIETLOprator oprator : oprators) {
            oprator.writeXML(writer);
        }
        for (BIAbstractBusiTable table : parents) {
            table.writeXML(writer);
        }
        writer.end();
    }

    /**
     * The result is computed once and cached in md5TableName. With no operators, the first
     * parent's name is returned and not stored. Otherwise the digest covers each parent's MD5 and
     * connection names, then each operator's MD5 value. An operator whose value throws is left out
     * of the digest.
     */
    protected String createMD5TableName() {
        if (StringUtils.isEmpty(md5TableName)) {
            if (oprators.isEmpty()){
                return parents.get(0).createMD5TableName();
            }
            MessageDigest md5 = BIMD5Utils.getMessageDigest();
            for (int i = 0; i < parents.size(); i++) {
                md5.update(parents.get(i).getMd5TableName().getBytes());
                md5.update(parents.get(i).getConnectionName().getBytes());
            }
            for (int i = 0; i < oprators.size(); i++) {
                try {
                    md5.update(oprators.get(i).createMD5Value().getBytes());
                } catch (Exception e) {
                }
            }
            md5TableName = BIMD5Utils.getMD5String(md5.digest());
        }
        return md5TableName;
    }

    public JSONObject createJSON() throws Exception {
        // Parent tables are nested under "tables". The operators are written onto the same object
        // by the JSON creator.
        JSONObject jo = super.createJSON();
        JSONArray array = new JSONArray();
        for (int i = 0; i < parents.size(); i++) {
            array.put(parents.get(i).createJSON());
        }
        jo.put("tables", array);
        BIETLJSONCreator.createJSONByOprators(jo, oprators);
        return jo;
    }

    /**
     * Returns true only if every operator supports it and every parent does too, checked
     * recursively.
     */
    public boolean supportIncrease() {
        for (int i = 0; i < oprators.size(); i++) {
            if (!oprators.get(i).supportIncrease()) {
                return false;
            }
        }
        for (int i = 0; i < parents.size(); i++) {
            if (!parents.get(i).supportIncrease()) {
                return false;
            }
        }
        return true;
    }


    /**
     * Takes the key's table name, then names each operator from a digest of every parent's MD5 and
     * connection names, the text "child" for column-adding operators, and the operator's own MD5
     * value. At least one operator is needed, because the first one is read unconditionally.
     */
    public void transTableKey(BITableKey key) {
        this.tableName = key.getTableName();
        for (int i = 0; i < oprators.size(); i++) {
            // A fresh digest per operator keeps the names independent. The "child" input separates
            // two otherwise identical operators that differ only in adding columns.
            MessageDigest md5 = BIMD5Utils.getMessageDigest();
            for (int j = 0; j < parents.size(); j++) {
                md5.update(parents.get(j).getMd5TableName().getBytes());
                md5.update(parents.get(j).getConnectionName().getBytes());
            }
            if (oprators.get(i).isColumnAddOprator()) {
                md5.update(new String("child").getBytes());
            }
            try {
                md5.update(oprators.get(i).createMD5Value().getBytes());
            } catch (Exception e) {
            }
            oprators.get(i).setTableName(BIMD5Utils.getMD5String(md5.digest()));
        }
        if (oprators.get(0) instanceof BITableColumnRowTransOprator) {
            ((BITableColumnRowTransOprator) oprators.get(0)).doTrans(this);
        }
        // createMD5TableName keeps a non-empty cached name, so this changes md5TableName only when
        // it was empty.
        md5TableName = this.createMD5TableName();
    }

    /**
     * Appends parents from "tables", then replaces the operators with those built from the JSON.
     * Operators are named the same way as in transTableKey, but a failing MD5 value is printed
     * instead of being skipped silently. md5TableName is not set here.
     */
    public void parseJSON(JSONObject jo) throws Exception {
        JSONArray tables = jo.getJSONArray("tables");
        for (int i = 0; i < tables.length(); i++) {
            parents.add(BIAbstractBusiTable.createByJSONObject(tables.getJSONObject(i), null));
        }
        oprators = BIETLJSONCreator.createOpratorsByJSON(jo);
        for (int i = 0; i < oprators.size(); i++) {
            MessageDigest md5 = BIMD5Utils.getMessageDigest();
            for (int j = 0; j < parents.size(); j++) {
                md5.update(parents.get(j).getMd5TableName().getBytes());
                md5.update(parents.get(j).getConnectionName().getBytes());
            }
            if (oprators.get(i).isColumnAddOprator()) {
                md5.update(new String("child").getBytes());
            }
            try {
                md5.update(oprators.get(i).createMD5Value().getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
            oprators.get(i).setTableName(BIMD5Utils.getMD5String(md5.digest()));
        }
        if (oprators.get(0) instanceof BITableColumnRowTransOprator) {
            ((BITableColumnRowTransOprator) oprators.get(0)).doTrans(this);
        }
    }

    /**
     * Only a field-union-relation first operator acts on the main table. In every other case
     * nothing happens.
     */
    public void dealWithRelations(BIAbstractBusiTable mainTable) {
        if (oprators.isEmpty()){
            return;
        }
        if (oprators.get(0) instanceof BIFieldUnionRelationOprator) {
            ((BIFieldUnionRelationOprator) oprators.get(0)).dealWithRelations(mainTable);
        }
    }

    /**
     * In column-adding mode, returns the name of the first operator that adds the field, since
     * that field lives in that operator's piece. Otherwise, or when no operator adds the field,
     * returns this table's own MD5 name.
     */
    public String getMD5NameByFieldName(String fieldName) {
        if (!oprators.isEmpty() && oprators.get(0).isColumnAddOprator()){
            for (int i = 0; i < oprators.size(); i++) {
                if (oprators.get(i).containsAddField(fieldName)){
                    return oprators.get(i).getTableName();
                }
            }
        }
        return getMd5TableName();
    }
}
