/*
 * Models a single id field of fixed total length whose characters split into nested floors, each
 * floor ending at a cumulative offset, with unused tail positions filled by '0'. dealWithValue
 * pads a short id to the full length, and dealWithLayerValue cuts a padded id back to the deepest
 * floor that still holds non-fill characters. The total length and floor list are persisted
 * through writeXML/readXML as one tag with floor children, and are built from JSON by parseJSON_2.
 */
package com.fr.bi.aconfig.fieldrelation;

import com.fr.bi.data.BIDataColumn;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.util.Iterator;

public class BIOneFieldIsometricUnionRelation extends BIOneFieldUnionRelation {
    private static final long serialVersionUID = -4653864014593078887L;
    /**
     * fill is derived once from fillChar at construction; both feed equals and hashCode, while
     * only fill feeds getColumnChangedHashCode.
     */
    private char fillChar = '0';
    private String fill = new String(new char[]{fillChar});
    private int total_field_length;
    public static final String XML_TAG = "BIOneFieldIsometricUnionRelation";
    
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + fillChar;
        result = prime * result + ((fill == null) ? 0 : fill.hashCode());
        result = prime * result + total_field_length;
        return result;
    }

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
        BIOneFieldIsometricUnionRelation other = (BIOneFieldIsometricUnionRelation) obj;
        if (fillChar != other.fillChar) {
            return false;
        }
        if (fill == null) {
            if (other.fill != null) {
                return false;
            }
        } else if (!fill.equals(other.fill)) {
            return false;
        }
        if (total_field_length != other.total_field_length) {
            return false;
        }
        return true;
    }

    public BIOneFieldIsometricUnionRelation() {

    }

    /**
     * 构造函数
     */
    public BIOneFieldIsometricUnionRelation(String dbName, String schemaName, String tableName, int total_field_length) {
        super(dbName, schemaName, tableName);
        this.total_field_length = total_field_length;
    }

    public int getColumnSize(int columnIndex, BIDataColumn[] targetGet1) {
        // Every column of this relation has the full id length, so both arguments are ignored.
        return total_field_length;
    }

    /**
     * 处理不同层的值
     *
     * @param idValue           id值
     * @param floorLengthArray  每一层的长度
     * @return
     */
    protected String dealWithLayerValue(String idValue, int[] floorLengthArray) {
        // floorLengthArray holds cumulative end offsets. Scanning from the deepest floor down, the
        // first floor whose tail after its start offset is not all fill decides the cut. With
        // total 6 and {2,4}, "123400" has tail "00" at 4 but "3400" at 2, so it returns "1234".
        // "120000" returns "12", "123456" returns all six, and an all-'0' id or null is returned
        // unchanged.
        if (idValue != null) {
            int size = floorLengthArray.length;
            for (int i = size; i > -1; i--) {
                int lastIndex = i == 0 ? 0 : floorLengthArray[i - 1];
                // The length check skips floors that start beyond the end of a short id.
                if (idValue.length() >= lastIndex && !isAllCharNone(idValue.substring(lastIndex))) {
                    int currentIndex = i == size ? total_field_length : floorLengthArray[i];
                    return idValue.substring(0, currentIndex);
                }
            }
        }
        return idValue;
    }

    private boolean isAllCharNone(String value) {
        // Returns true for null or empty input too, so an absent tail counts as padding.
        if (value != null && value.length() > 0) {
            int length = value.length();
            for (int i = 0; i < length; i++) {
                if (value.charAt(i) != fillChar) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * 用填充字符将id值补齐到总长度
     *
     * @param idValue id值
     * @return 返回id值
     */
    protected String dealWithValue(String idValue) {
        // Pads on the right with the fill character, so "12" with total 6 becomes "120000"; ids
        // already at or over the total length come back unchanged.
        if (idValue == null) {
            return null;
        } else {
            StringBuffer idValueStringBuffer = new StringBuffer(idValue);
            int length = idValue.length();
            for (int i = length; i < total_field_length; i++) {
                idValueStringBuffer.append(fill);
            }
            return idValueStringBuffer.toString();
        }
    }

    /**
     * 填充字符或总长度改变时，哈希值随之改变
     *
     * @return
     */
    public int getColumnChangedHashCode() {
        final int prime = 31;
        // Extends the location fingerprint so a different fill string or total length also counts
        // as a changed column.
        int result = super.getColumnChangedHashCode();
        result = prime * result + ((fill == null) ? 0 : fill.hashCode());
        result = prime * result + total_field_length;
        return result;
    }


    /**
     * 将字段合并关系转化为json
     *
     * @return
     * @throws Exception
     */
    public JSONObject asJsonObject() throws Exception {
        JSONObject jo = super.asJsonObject();
        jo.put("field_length", total_field_length);
        return jo;
    }

    /**
     * 读取xmlReader
     *
     * @param reader xml流读取器
     */
    public void readXML(XMLableReader reader) {
        String tagName = reader.getTagName();
        // A child floor tag adds a Column unless an equal one is already listed, so reading the
        // same floor twice does not duplicate it. The attributes of the root XML_TAG itself set
        // the location, id field and total length, with schema defaulting to null.
        if (reader.isChildNode() && !reader.isAttr()) {
            if (ComparatorUtils.equals(tagName, "floor")) {
                String name = reader.getAttrAsString("name", "");
                int length = reader.getAttrAsInt("length", 0);
                BIOneFieldUnionRelation.Column column = new BIOneFieldUnionRelation.Column(name, length);
                if (!floorNameList.contains(column)) {
                    floorNameList.add(column);

                }
            }
        } else {
            if (ComparatorUtils.equals(tagName, XML_TAG)) {
                this.dbName = reader.getAttrAsString("dbName", "");
                this.schemaName = reader.getAttrAsString("schema", null);
                this.tableName = reader.getAttrAsString("tableName", "");
                this.idFieldName = reader.getAttrAsString("id_field_name", "");
                this.total_field_length = reader.getAttrAsInt("field_length", 0);
            }
        }
    }

    public void writeXML(XMLPrintWriter writer) {
        // Writes one XML_TAG carrying the location, id field and total length, then one floor
        // child per entry in order; readXML reads this same layout back.
        writer.startTAG(XML_TAG);
        writer.attr("dbName", this.dbName)
                .attr("tableName", this.tableName)
                .attr("schema", this.schemaName)
                .attr("id_field_name", this.idFieldName)
                .attr("field_length", total_field_length);
        Iterator<BIOneFieldUnionRelation.Column> it = floorNameList.iterator();
        while (it.hasNext()) {
            writer.startTAG("floor");
            BIOneFieldUnionRelation.Column name = it.next();
            writer.attr("name", name.getName());
            writer.attr("length", name.getLength());
            writer.end();
        }
        writer.end();
    }


    /**
     * json 转 BIOneFieldIsometricUnionRelation
     *
     * @param jo 　json对象
     * @return BIOneFieldIsometricUnionRelation
     * @throws com.fr.json.JSONException
     */
    public static final BIOneFieldIsometricUnionRelation parseJSON_2(JSONObject jo) throws JSONException {
        // Reads a flat object rather than a nested table_infor. Only schema_name is optional, and
        // each entry of floors is pushed in array order with its name and length.
        String dbName = jo.getString("connection_name");
        String tabName = jo.getString("table_name");
        String schemaName = jo.has("schema_name") ? jo.getString("schema_name") : null;
        String id_field_name = jo.getString("id_field_name");
        int field_length = jo.getInt("field_length");
        JSONArray floors = jo.getJSONArray("floors");
        BIOneFieldIsometricUnionRelation bisur = new BIOneFieldIsometricUnionRelation(dbName, schemaName, tabName, field_length);
        bisur.setIdFieldName(id_field_name);
        for (int i = 0; i < floors.length(); i++) {
            JSONObject floor = floors.getJSONObject(i);
            bisur.pushFloorName(floor.getString("name"), floor.getInt("length"));
        }

        return bisur;

    }
}
