/*
 * Describes a computed column added to a table: its table coordinates, field name, a formula held
 * as an array of Block objects, and a column type and size. It converts to and from a JSON object
 * nested under "table_infor" and to and from an XML element whose child "target_column" carries
 * every value as attributes, with the formula stored as a JSON array string. equals and hashCode
 * cover the inherited fields plus type, size and formula. getColumnChangedHashCode yields a
 * separate hash built only from coordinates, field name, type, size and formula.
 */
package com.fr.bi.aconfig.fieldrelation;

import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.data.BIAbstractFieldDefine;
import com.fr.bi.report.data.target.cal.BIFormulaCalculateTarget;
import com.fr.bi.report.data.target.cal.BIFormulaCalculateTarget.Block;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

import java.util.Arrays;

public class BIFieldFormulaRelation extends BIAbstractFieldDefine implements XMLable, AddColumn {
    private static final long serialVersionUID = 4641995739818319464L;
    public static final String XML_TAG = "BIFieldFormulaRelation";

    /**
     * The formula as parsed blocks; entries can be null after a partly failed XML read, and
     * createBlockArray skips them.
     */
    private BIFormulaCalculateTarget.Block[] expression;

    private int columnType;
    private int columnSize;

    /**
     * Extends the inherited hash with the same three fields that equals compares, so equal objects
     * get equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + columnSize;
        result = prime * result + columnType;
        result = prime * result + Arrays.hashCode(expression);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BIFieldFormulaRelation other = (BIFieldFormulaRelation) obj;
        if (columnSize != other.columnSize) {
            return false;
        }
        if (columnType != other.columnType) {
            return false;
        }
        if (!Arrays.equals(expression, other.expression)) {
            return false;
        }
        return true;
    }

    public BIFieldFormulaRelation() {

    }

    public BIFieldFormulaRelation(String dbName, String schema, String tableName, Block[] express, String fieldName, int columnType, int size) {
        this.setDbName(dbName);
        this.setSchema(schema);
        this.setTableName(tableName);
        this.setFieldName(fieldName);
        this.expression = express;
        this.columnType = columnType;
        this.columnSize = size;
    }

    public BIFormulaCalculateTarget.Block[] getExpression() {
        return expression;
    }

    /**
     * Serializes each non-null block with createJSON; a null expression gives an empty array, so
     * writeXML then stores "[]".
     */
    private JSONArray createBlockArray() throws Exception {
        JSONArray jsonArray = new JSONArray();
        if (expression != null) {
            for (int i = 0, size = expression.length; i < size; i++) {
                if (expression[i] != null) {
                    jsonArray.put(expression[i].createJSON());
                }
            }
        }
        return jsonArray;

    }

    public int getColumnSize() {
        return columnSize;
    }

    /**
     * Reads the "table_infor" object; schema is optional and becomes null when absent. Column type
     * and size are taken as strings and parsed with Integer.valueOf, which throws
     * NumberFormatException for non-numeric text.
     */
    public static final BIFieldFormulaRelation parseJson(JSONObject json) throws Exception {
        JSONObject tableJson = json.getJSONObject("table_infor");
        String dbName = tableJson.getString("connection_name");
        String tableName = tableJson.getString("table_name");
        String schema = tableJson.has("schema_name") ? tableJson.getString("schema_name") : null;
        String fieldName = tableJson.getString("field_name");
        String columnType = tableJson.getString("column_type");
        String columnSize = tableJson.getString("column_size");
        JSONArray expJosn = tableJson.getJSONArray("expression");
        Block[] block = new Block[expJosn.length()];
        for (int i = 0, size = expJosn.length(); i < size; i++) {
            block[i] = new Block();
            block[i].parseJSON(expJosn.getJSONObject(i));
        }
        return new BIFieldFormulaRelation(dbName, schema, tableName, block, fieldName, Integer.valueOf(columnType), Integer.valueOf(columnSize));
    }

    /**
     * Produces the shape parseJson reads, plus a "field_type" entry derived from the column type
     * that parseJson does not read back.
     */
    public JSONObject asJsonObject() throws Exception {
        JSONObject json = new JSONObject();
        JSONObject tableJson = new JSONObject();
        tableJson.put("connection_name", this.getDbName());
        tableJson.put("schema_name", this.getSchema());
        tableJson.put("table_name", this.getTableName());
        tableJson.put("column_size", this.columnSize);
        tableJson.put("column_type", this.columnType);
        tableJson.put("field_type", BIBaseUtils.checkColumnTypeFromClass(this.columnType));
        tableJson.put("expression", createBlockArray());
        tableJson.put("field_name", this.getFieldName());
        json.put("table_infor", tableJson);
        return json;

    }

    /**
     * Only acts on the "target_column" child written by writeXML; missing attributes fall back to
     * empty strings, null schema or 0.
     */
    public void readXML(XMLableReader reader) {
        if (reader.isChildNode() && ComparatorUtils.equals(reader.getTagName(), "target_column")) {
            this.setDbName(reader.getAttrAsString("dbName", ""));
            this.setSchema(reader.getAttrAsString("schema", null));
            this.setTableName(reader.getAttrAsString("tableName", ""));
            // If the attribute is not valid JSON, the exception is swallowed and expression keeps
            // its previous value. If a block fails midway, the array stays allocated with the
            // remaining slots null.
            try {
                String cal = reader.getAttrAsString("expression", "[]");
                JSONArray jsonArray = new JSONArray(cal);
                this.expression = new Block[jsonArray.length()];
                for (int i = 0, len = jsonArray.length(); i < len; i++) {
                    this.expression[i] = new Block();
                    this.expression[i].parseJSON(jsonArray.getJSONObject(i));
                }
            } catch (Exception e) {
            }
            this.setFieldName(reader.getAttrAsString("field_name", ""));
            this.columnType = reader.getAttrAsInt("column_type", 0);
            this.columnSize = reader.getAttrAsInt("column_size", 0);
        }
    }

    protected void readExtra(XMLableReader reader) {

    }

    /**
     * Opens XML_TAG and then "target_column", so the two end calls close them in reverse order; if
     * building the expression JSON fails, the attribute is omitted.
     */
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG);
        writer.startTAG("target_column");
        writer.attr("dbName", this.getDbName());
        writer.attr("tableName", this.getTableName());
        writer.attr("schema",this.getSchema());
        try {
            writer.attr("expression", createBlockArray().toString());
        } catch (Exception e) {
        }
        writer.attr("field_name", this.getFieldName());
        writer.attr("column_size", this.getColumnSize());
        writer.attr("column_type", this.getColumnType());

        writer.end();
        writer.end();
    }


    public Block[] getCalculateExpress() {
        return expression;
    }

    public int getColumnType() {
        return columnType;
    }

    /**
     * Treats a null schema and the text "null" alike by giving both 0. The database link does not
     * take part, and the formula is hashed through CubeEngineUtils.hashObjects rather than
     * Arrays.hashCode.
     */
    @Override
    public int getColumnChangedHashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.getDbName() == null) ? 0 : this.getDbName().hashCode());
        result = prime * result + ((this.getSchema() == null || this.getSchema().equals("null")) ? 0 : this.getSchema().hashCode());
        result = prime * result + ((this.getTableName() == null) ? 0 : this.getTableName().hashCode());
        result = prime * result + ((this.getFieldName() == null) ? 0 : this.getFieldName().hashCode());
        result = prime * result + columnSize;
        result = prime * result + columnType;
        result = prime * result + CubeEngineUtils.hashObjects(this.expression);
        return result;
    }

}
