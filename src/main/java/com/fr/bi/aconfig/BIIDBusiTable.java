/*
 * Puts an id and pack-level names in front of one md5 table (ETL, Excel or SQL), and delegates
 * most table behaviour to that wrapped table. readXML restores the id and names from attributes
 * and the fields and wrapped table from child tags. It then registers this object with
 * BIDataSourceManager, so lookups by id find it. writeXML nests the wrapped table inside this tag,
 * so the two round-trip together.
 */
package com.fr.bi.aconfig;

import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.data.BITableKey;
import com.fr.bi.data.db.BITable;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.util.HashSet;
import java.util.Set;

/**
 * A pack entry with a stable id in front of an md5 table (ETL, Excel or SQL). Reports use the id;
 * the content and the cube go by the md5 table.
 */
public class BIIDBusiTable extends BIAbstractBusiTable {
    public static final String XML_TAG = "BIIDBusiTable";
    /**
     * Can be null after reading XML that has no recognised table tag. getBiTable, createTableKeys,
     * isNameInTable, createJSON and parseJSON allow null. The index, ETL and increase methods
     * require it to be set.
     */
    private BIMD5BusiTable md5Table;

    public BIIDBusiTable() {
    }

    public BIMD5BusiTable getMd5Table() {
        return md5Table;
    }

    public void setMd5Table(BIMD5BusiTable md5Table) {
        this.md5Table = md5Table;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setConnection(String connectionName) {
        this.connectionName = connectionName;
    }

    /**
     * Registers the relations of a leading union operator under this table's id.
     */
    public void dealWithRelation() {
        // Only ETL md5 tables carry relations to register; for the other kinds this does nothing.
        if (md5Table instanceof BIETLBusiTable) {
            ((BIETLBusiTable) md5Table).dealWithRelations(this);
        }
    }

    @Override
    public BITable getBiTable() {
        return md5Table == null ? null : md5Table.getBiTable();
    }

    @Override
    public Set<BITableKey> createTableKeys() {
        return md5Table == null ? new HashSet<BITableKey>() : md5Table.createTableKeys();
    }

    @Override
    public CubeTable getTableIndex() {
        return md5Table.getTableIndex();
    }

    @Override
    public CubeTable getGeneratingTableIndex() {
        return md5Table.getGeneratingTableIndex();
    }

    @Override
    public boolean isETLTable() {
        return md5Table.isETLTable();
    }

    @Override
    public boolean supportIncrease() {
        return md5Table.supportIncrease();
    }

    @Override
    public boolean isNameInTable(String inputName) {
        // Matches this table's own id or any name the wrapped table accepts, which is how
        // removeMD5Table can find it by id.
        return ComparatorUtils.equals(inputName, id) || (md5Table != null && md5Table.isNameInTable(inputName));
    }

    @Override
    public JSONObject createJSON() throws Exception {
        // The wrapped table's JSON is the base, and the pack-level names override it.
        // md5_table_name is overwritten with the id, so the client sees the id rather than the
        // content hash.
        JSONObject jo = md5Table == null ? new JSONObject() : md5Table.createJSON();
        jo.put("connection_name", connectionName).put("table_name", tableName).put("md5_table_name", id)
                .put("schema_name", schemaName).put("dbLink", dbLink);
        return jo;
    }

    @Override
    public void parseJSON(JSONObject jo) throws Exception {
        // Only the wrapped table takes JSON changes; the id and the pack names stay as they are.
        if (md5Table != null) {
            md5Table.parseJSON(jo);
        }
    }

    @Override
    public void readXML(XMLableReader reader) {
        id = reader.getAttrAsString("id", null);
        tableName = reader.getAttrAsString("table_name", "");
        connectionName = reader.getAttrAsString("connection_name", "");
        schemaName = reader.getAttrAsString("schema_name", null);
        dbLink = reader.getAttrAsString("dbLink", null);
        // Cleared before reading, so reading a second time does not keep stale fields.
        fields.clear();
        reader.readXMLObject(new XMLReadable() {
            public void readXML(XMLableReader reader) {
                if (reader.isChildNode()) {
                    String tagName = reader.getTagName();
                    BIMD5BusiTable table = null;
                    if (tagName.equals(BIBusiField.XML_TAG)) {
                        BIBusiField field = new BIBusiField();
                        reader.readXMLObject(field);
                        fields.put(field.getFieldName(), field);
                    } else if (tagName.equals(BIETLBusiTable.XML_TAG)) {
                        table = new BIETLBusiTable();
                    } else if (tagName.equals(BIExcelBusiTable.XML_TAG)) {
                        table = new BIExcelBusiTable();
                    } else if (tagName.equals(BISQLBusiTable.XML_TAG)) {
                        table = new BISQLBusiTable();
                    }
                    // If several table tags appear, the last one read becomes the wrapped table.
                    if (table != null) {
                        reader.readXMLObject(table);
                        md5Table = table;
                    }
                }
            }
        });
        // Registration needs both an id and a wrapped table. It happens during reading, so reading
        // a pack fills the manager's index, and may create the manager.
        if (md5Table != null && id != null) {
            BIDataSourceManager.getInstance().addMD5Table(this);
        }
    }

    @Override
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG).attr("id", id).attr("table_name", tableName).attr("connection_name", connectionName)
                .attr("schema_name", schemaName).attr("dbLink", dbLink);
        if (md5Table != null) {
            md5Table.writeXML(writer);
        }
        for (BIBusiField field : fields.values()) {
            field.writeXML(writer);
        }
        writer.end();
    }
}
