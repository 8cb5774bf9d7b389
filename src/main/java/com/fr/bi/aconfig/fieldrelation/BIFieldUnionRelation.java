/*
 * Abstract base for relations over the columns of one table on a connection, identified by
 * connection name, schema and table. It supplies the shared identity (equals, hashCode,
 * getColumnChangedHashCode), the JSON and XML attributes for those three names, and a lookup from
 * a field name to its position in a BIDataColumn array. Subclasses define the column layout, query
 * pattern and index building through the abstract methods.
 */
package com.fr.bi.aconfig.fieldrelation;

import com.fr.bi.data.BIDataColumn;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

public abstract class BIFieldUnionRelation implements XMLable, AddColumn {
    private static final long serialVersionUID = -7692963103208593031L;
    public static final String XML_TAG = "BIFieldUnionRelation";
    protected String dbName;
    protected String schemaName;
    protected String tableName;
    /**
     * dbLink takes part in equals and hashCode but is not read or written by the JSON and XML
     * methods here.
     */
    protected String dbLink;

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dbLink == null) ? 0 : dbLink.hashCode());
        result = prime * result + ((dbName == null) ? 0 : dbName.hashCode());
        result = prime * result + ((schemaName == null) ? 0 : schemaName.hashCode());
        result = prime * result + ((tableName == null) ? 0 : tableName.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BIFieldUnionRelation other = (BIFieldUnionRelation) obj;
        if (dbLink == null) {
            if (other.dbLink != null) {
                return false;
            }
        } else if (!dbLink.equals(other.dbLink)) {
            return false;
        }
        if (dbName == null) {
            if (other.dbName != null) {
                return false;
            }
        } else if (!dbName.equals(other.dbName)) {
            return false;
        }
        if (schemaName == null) {
            if (other.schemaName != null) {
                return false;
            }
        } else if (!schemaName.equals(other.schemaName)) {
            return false;
        }
        if (tableName == null) {
            if (other.tableName != null) {
                return false;
            }
        } else if (!tableName.equals(other.tableName)) {
            return false;
        }
        return true;
    }


    public BIFieldUnionRelation() {

    }

    /**
     * 构造函数
     */
    public BIFieldUnionRelation(String dbName, String schemaName, String tableName) {
        this.dbName = dbName;
        this.schemaName = schemaName;
        this.tableName = tableName;
    }


    /**
     * 将字段合并关系转化为json
     *
     * @return
     * @throws Exception
     */
    public JSONObject asJsonObject() throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("connection_name", dbName);
        jo.put("schema_name", schemaName);
        jo.put("table_name", tableName);
        return jo;
    }

    /**
     * 读取xmlReader
     *
     * @param reader xml流读取器
     */
    public void readXML(XMLableReader reader) {
        // Reads only attributes of the current tag; schema defaults to null rather than the empty
        // string used for the other two.
        this.dbName = reader.getAttrAsString("dbName", "");
        this.schemaName = reader.getAttrAsString("schema", null);
        this.tableName = reader.getAttrAsString("tableName", "");
    }

    /**
     * 将BIFieldUnionRelation中内容输出至xml
     *
     * @param writer 输出流
     */
    public void writeXML(XMLPrintWriter writer) {
        // Writes attributes only, so the caller must already have started the tag they belong to.
        writer.attr("dbName", this.dbName)
                .attr("tableName", this.tableName)
                .attr("schema", this.schemaName);
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getDbName() {
        return dbName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public abstract int getColumnLength();

    public abstract int getColumnType(BIDataColumn[] column);

    public abstract String getFieldName(int index);

    public abstract int getColumnSize(int index, BIDataColumn[] column);

    public abstract void createIndexMap(long[] indexes, long row, BIDataColumn[] column, String value, int index, int number);

    /**
     * Linear scan that returns the first entry whose field name matches, or -1 when none does,
     * including for an empty array.
     */
    protected static int getColumnIndex(BIDataColumn[] targetGet, String column) {
        int l = targetGet.length;
        for (int i = 0; i < l; i++) {
            if (ComparatorUtils.equals(targetGet[i].getFieldName(), column)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Translates a relation column index into its position in targetGets, using the subclass's
     * field name for that index; -1 means the field is not in the array.
     */
    protected int getFieldColumnIndex(int column, BIDataColumn[] targetGets) {
        return getColumnIndex(targetGets, getFieldName(column));
    }

    public abstract String getIdFieldName();

    /**
     * 获得查询的sql
     *
     * @return
     */
    public abstract String createQueryPattern();

    public abstract String[] getUsedFieldNames();

    /**
     * 三个字段相同时，算为同一个表
     *
     * @return
     */
    public int getColumnChangedHashCode() {
        // Narrower than hashCode: dbLink is left out, and a schema equal to the text "null" counts
        // as no schema, so "null" and a real null produce the same value.
        final int prime = 31;
        int result = 1;
        result = prime * result + (getDbName() == null ? 0 : getDbName().hashCode());
        result = prime * result + ((getSchemaName() == null || getSchemaName().equals("null")) ? 0 : getSchemaName().hashCode());
        result = prime * result + (getTableName() == null ? 0 : getTableName().hashCode());

        return result;
    }

    public String getDBLink(){
        return dbLink;
    }
}
