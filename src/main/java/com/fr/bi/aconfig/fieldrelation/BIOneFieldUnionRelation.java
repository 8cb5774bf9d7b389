/*
 * Splits the string values of one id field into hierarchical levels ("floors"), where each floor
 * is the prefix of that value cut to a configured length. The id field name and the ordered list
 * of floors are loaded from JSON or XML and written back to both formats. createIndexMap reads the
 * id column's cube file and writes one fixed-width cube file per floor. The createPreviewTableData
 * overloads run the same prefix split on at most 50 rows to build a preview. The createTree
 * overloads collect the distinct value lengths, which are the candidate floor lengths.
 * dealWithLayerValue runs on the whole value before the split and dealWithValue on each prefix
 * after it; both return their input unchanged here.
 */
package com.fr.bi.aconfig.fieldrelation;

import com.fr.bi.cube.engine.filecache.FixedStringReader;
import com.fr.bi.cube.engine.util.write.FixedStringWriter;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.data.BIDataColumn;
import com.fr.data.impl.EmbeddedTableData;
import com.fr.general.ComparatorUtils;
import com.fr.general.data.DataModel;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.script.Calculator;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.io.File;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class BIOneFieldUnionRelation extends BIFieldUnionRelation {
    /**
     * Mixes the base hash with the floor list and the id field, which are the same fields equals
     * compares, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((floorNameList == null) ? 0 : floorNameList.hashCode());
        result = prime * result + ((idFieldName == null) ? 0 : idFieldName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // Because the exact class is compared, an instance of any subclass is never equal to an
        // instance of this class, even when all fields match.
        if (getClass() != obj.getClass())
            return false;
        BIOneFieldUnionRelation other = (BIOneFieldUnionRelation) obj;
        // List equality depends on order and on Column.equals, so two lists holding the same
        // floors in a different order are not equal.
        if (floorNameList == null) {
            if (other.floorNameList != null)
                return false;
        } else if (!floorNameList.equals(other.floorNameList))
            return false;
        if (idFieldName == null) {
            if (other.idFieldName != null)
                return false;
        } else if (!idFieldName.equals(other.idFieldName))
            return false;
        return true;
    }

    private static final long serialVersionUID = -4292962069814785078L;
    public static final String XML_TAG = "BIOneFieldUnionRelation";
    /**
     * Name of the source column whose values are cut into floors; it is the only column the query
     * pattern selects.
     */
    protected String idFieldName;
    /**
     * Floors in output order: entry i gives the name and prefix length of output column i, and the
     * length list sent to the split code follows this order.
     */
    protected List<Column> floorNameList = new ArrayList<Column>();

    public BIOneFieldUnionRelation(String dbName, String schemaName, String tableName) {
        super(dbName, schemaName, tableName);
    }


    public BIOneFieldUnionRelation() {

    }

    /**
     * Appends without checking for duplicates; readXML, by contrast, skips a floor equal to one
     * already present.
     */
    public void pushFloorName(String floorName, int length) {
        floorNameList.add(new Column(floorName, length));
    }

    /**
     * connection_name, table_name, id_field_name and floors are required, so a missing key makes
     * the JSON library throw JSONException; schema_name is optional and becomes null. Floors are
     * appended in array order, and jo is reused to point at each array element.
     */
    public static final BIOneFieldUnionRelation parseJson(JSONObject jo) throws JSONException {
        String dbName = jo.getString("connection_name");
        String table = jo.getString("table_name");
        String schema = jo.has("schema_name") ? jo.getString("schema_name") : null;
        String idField = jo.getString("id_field_name");
        JSONArray array = jo.getJSONArray("floors");
        BIOneFieldUnionRelation r = new BIOneFieldUnionRelation(dbName, schema, table);
        r.setIdFieldName(idField);
        for (int i = 0; i < array.length(); i++) {
            jo = array.getJSONObject(i);
            r.pushFloorName(jo.getString("name"), jo.getInt("length"));
        }
        return r;
    }



    public void createIndex() {
    }

    @Override
    public int getColumnLength() {
        // There is one output column per floor, so the column count is the number of floors.
        return floorNameList.size();
    }

    @Override
    public int getColumnType(BIDataColumn[] columns) {
        return 5;
    }

    @Override
    public String getFieldName(int columnIndex) {
        return floorNameList.get(columnIndex).name;
    }


    @Override
    public int getColumnSize(int columnIndex, BIDataColumn[] columns) {
        // Each floor column is exactly as wide as its prefix length, which is the longest string
        // ever written to it.
        return getGroupLength(columnIndex);
    }

    private int getGroupLength(int columnIndex) {
        return floorNameList.get(columnIndex).length;
    }

    // Splits each id value into its floor prefixes and writes every floor into its own cube file.
    @Override
    public void createIndexMap(long[] idArray, long idLength, BIDataColumn[] columns, String indexPath, int cursor, int path) {
        // If the id field is not among the given columns, the index is -1 and no files are
        // written.
        int dIndex = getColumnIndex(columns, idFieldName);
        if (dIndex > -1) {
            BIDataColumn column = columns[dIndex];
            // Only columns whose type code is 1 are split; for any other type the method returns
            // without writing anything.
            if (column.getType() == 1) {
                // The id column's own cube file is read at the column's fixed size and is named
                // with the same "primary_" pattern used for the output files.
                File dFile = new File(indexPath, "primary_" + column.getFieldName() + ".fcube");
                FixedStringReader reader = new FixedStringReader(dFile, column.getColumnSize());
                int rowLength = getColumnLength();
                FixedStringWriter[] writerArray = new FixedStringWriter[rowLength];
                int[] columnSizeArray = new int[rowLength];

                int[] groupLengthArray = new int[rowLength];
                // Opens one writer per floor, named after the floor and sized to its prefix
                // length, and builds the parallel size and length arrays used in the row loop.
                for (int i = 0; i < rowLength; i++) {
                    columnSizeArray[i] = getColumnSize(i, columns);
                    groupLengthArray[i] = getGroupLength(i);
                    File indexFile = new File(indexPath, "primary_" + getFieldName(i) + ".fcube");
                    writerArray[i] = new FixedStringWriter(indexFile, columnSizeArray[i]);
                }
                // Example: with floor lengths {2,4,6} and the value "110105", the floors get "11",
                // "1101" and "110105"; the value "1101" gives "11", "1101" and null, because it is
                // shorter than 6.
                for (long index = 0; index < idLength; index++) {
                    String v = reader.get(index);
                    v = dealWithLayerValue(v, groupLengthArray);
                    String[] vArray = new String[rowLength];
                    // A null value, or a null returned by the hook, leaves every floor null for
                    // that row.
                    if (v != null) {
                        for (int i = 0; i < rowLength; i++) {
                            if (v.length() >= groupLengthArray[i]) {
                                vArray[i] = dealWithValue(v.substring(0, groupLengthArray[i]));
                            }
                        }
                    }
                    // Every row index is written to every floor file, so all output files hold
                    // idLength entries aligned with the source rows.
                    for (int i = 0; i < rowLength; i++) {
                        writerArray[i].add(index, vArray[i] == null ? null : vArray[i]);
                    }
                }
                // The reader is cleared once all rows have been read; each writer is saved before
                // it is cleared so its data reaches disk.
                reader.clear();
                for (int i = 0; i < rowLength; i++) {
                    writerArray[i].save();
                    writerArray[i].clear();
                }
            }
        }
    }

    /**
     * Hook that receives the whole value and the floor lengths before the prefix split; here it
     * returns the value unchanged.
     */
    protected String dealWithLayerValue(String v, final int[] groupLengthArray) {
        return v;
    }

    // Collects the distinct lengths of the non-null values in the first column.
    public static Set<Object> createTree(ResultSet rs) throws SQLException {
        // A TreeSet keeps the lengths in ascending order. Example: the values "11", "1101", "1102"
        // and "110105" give {2, 4, 6}. Only the first column is read, and the result set is
        // consumed to its end.
        Set set = new TreeSet();
        while (rs.next()) {
            String v = rs.getString(1);
            if (v != null) {
                int length = v.length();
                Integer i = new Integer(length);
                if (!set.contains(i)) {
                    set.add(i);
                }
            }
        }

        return set;
    }


    public static Set<Object> createTree(DataModel data) throws Exception {
        Set set = new TreeSet();
        // Same as the ResultSet version but reads column 0 of the model; it uses the toString
        // length, so a number counts its printed characters.
        for (int i = 0; i < data.getRowCount(); i++) {
            Object v = data.getValueAt(i, 0);
            if (v != null) {
                int length = v.toString().length();
                Integer j = new Integer(length);
                if (!set.contains(j)) {
                    set.add(j);
                }
            }
        }
        return set;
    }

    public static Set<Object> createTree(CubeTable table, String fieldName) throws Exception {
        Set set = new TreeSet();
        // Same length collection over the named column of a cube table, scanning every row.
        int columnIndex = table.getColumnIndex(fieldName);
        for (int i = 0; i < table.getRowCount(); i++) {
            Object v = table.getRowValue(columnIndex, i);
            if (v != null) {
                int length = v.toString().length();
                Integer j = new Integer(length);
                if (!set.contains(j)) {
                    set.add(j);
                }
            }
        }
        return set;
    }

    public DataModel createPreviewTableData(DataModel data, int[] groupLengthArray) throws Exception {
        // Output columns are named "0", "1", and so on, one per floor. At most the first 50 rows
        // are previewed, and a null source value becomes "", which gives null for every floor
        // whose length is above zero.
        EmbeddedTableData tableData = new EmbeddedTableData();
        int rowLength = groupLengthArray.length;
        for (int i = 0; i < groupLengthArray.length; i++) {
            tableData.addColumn(i + "", String.class);
        }
        int size = Math.min(50, data.getRowCount());
        for (int i = 0; i < size; i++) {
            String str = dealWithLayerValue(data.getValueAt(i, 0) == null ? "" : data.getValueAt(i, 0).toString(), groupLengthArray);
            String[] vArray = new String[rowLength];
            if (str != null) {
                for (int d = 0; d < rowLength; d++) {
                    if (str.length() >= groupLengthArray[d]) {
                        vArray[d] = dealWithValue(str.substring(0, groupLengthArray[d]));
                    }
                }
            }
            List l = new ArrayList();
            for (int j = 0; j < rowLength; j++) {
                l.add(vArray[j]);
            }
            tableData.addRow(l);
        }
        return tableData.createDataModel(Calculator.createCalculator());
    }

    public DataModel createPreviewTableData(CubeTable table, String fieldName, int[] groupLengthArray) throws Exception {
        int columnIndex = table.getColumnIndex(fieldName);
        EmbeddedTableData tableData = new EmbeddedTableData();
        int rowLength = groupLengthArray.length;
        for (int i = 0; i < groupLengthArray.length; i++) {
            tableData.addColumn(i + "", String.class);
        }
        // The row count is cast to int before taking the minimum with 50.
        int size = Math.min(50, (int) table.getRowCount());
        for (int i = 0; i < size; i++) {
            Object value = table.getRowValue(columnIndex, i);
            // Turns a null value into "" before the hook runs, so the hook never receives null
            // from this overload.
            String str = value == null ? null : value.toString();
            str = dealWithLayerValue(str == null ? "" : str.toString(), groupLengthArray);
            String[] vArray = new String[rowLength];
            if (str != null) {
                for (int d = 0; d < rowLength; d++) {
                    if (str.length() >= groupLengthArray[d]) {
                        vArray[d] = dealWithValue(str.substring(0, groupLengthArray[d]));
                    }
                }
            }
            List l = new ArrayList();
            for (int j = 0; j < rowLength; j++) {
                l.add(vArray[j]);
            }
            tableData.addRow(l);
        }
        return tableData.createDataModel(Calculator.createCalculator());
    }

    public DataModel createPreviewTableData(ResultSet rs, int[] groupLengthArray) throws SQLException {
        EmbeddedTableData tableData = new EmbeddedTableData();
        int rowLength = groupLengthArray.length;
        for (int i = 0; i < groupLengthArray.length; i++) {
            tableData.addColumn(i + "", String.class);
        }
        // rs.next() is checked before the 50-row cap, so when more than 50 rows exist the cursor
        // ends up past row 51. A null from getString is passed to the hook as is, and with the
        // default hook every floor of that row stays null.
        for (int i = 0; rs.next() && i < 50; i++) {
            String str = dealWithLayerValue(rs.getString(1), groupLengthArray);
            String[] vArray = new String[rowLength];
            if (str != null) {
                for (int d = 0; d < rowLength; d++) {
                    if (str.length() >= groupLengthArray[d]) {
                        vArray[d] = dealWithValue(str.substring(0, groupLengthArray[d]));
                    }
                }
            }
            List l = new ArrayList();
            for (int j = 0; j < rowLength; j++) {
                l.add(vArray[j]);
            }
            tableData.addRow(l);
        }
        return tableData.createDataModel(Calculator.createCalculator());
    }

    /**
     * Hook applied to each cut prefix before it is stored; here it returns the prefix unchanged.
     */
    protected String dealWithValue(String substring) {
        return substring;
    }

    @Override
    public String getIdFieldName() {
        return idFieldName;
    }

    public void setIdFieldName(String idFieldName) {
        this.idFieldName = idFieldName;
    }

    @Override
    public int getColumnChangedHashCode() {
        final int prime = 31;
        int result = super.getColumnChangedHashCode();
        result = prime * result + ((idFieldName == null) ? 0 : idFieldName.hashCode());
        result = prime * result + floorNameList.hashCode();
        return result;
    }

    @Override
    public com.fr.json.JSONObject asJsonObject() throws Exception {
        JSONObject jo = super.asJsonObject();
        jo.put("id_field_name", idFieldName);
        JSONArray array = new JSONArray();
        for (Column column : floorNameList) {
            JSONObject j = new JSONObject();
            j.put("name", column.getName());
            j.put("length", column.getLength());
            array.put(j);
        }
        jo.put("floors", array);
        return jo;
    }

    @Override
    public void readXML(XMLableReader reader) {
        String tag = reader.getTagName();
        if (reader.isChildNode() && !reader.isAttr()) {
            if (ComparatorUtils.equals(tag, "floor")) {
                String name = reader.getAttrAsString("name", "");
                int length = reader.getAttrAsInt("length", 0);
                Column column = new Column(name, length);
                if (!floorNameList.contains(column)) {
                    floorNameList.add(column);
                }
            }
        } else if (ComparatorUtils.equals(tag, XML_TAG)) {
            dbName = reader.getAttrAsString("dbName", "");
            schemaName = reader.getAttrAsString("schema", null);
            tableName = reader.getAttrAsString("tableName", "");
            idFieldName = reader.getAttrAsString("id_field_name", "");
        }
    }

    @Override
    public void writeXML(XMLPrintWriter writer) {
        // Writes the root tag with the attributes readXML reads, then one "floor" child per column
        // in list order, so a write followed by a read keeps the floor order.
        writer.startTAG(XML_TAG);
        writer.attr("dbName", dbName).attr("tableName", tableName).attr("schema", schemaName).attr("id_field_name", idFieldName);
        for (Column column : floorNameList) {
            writer.startTAG("floor");
            writer.attr("name", column.getName());
            writer.attr("length", column.getLength());
            writer.end();
        }

        writer.end();
    }


    /**
     * Returns the floor lengths in list order, in the form the preview methods expect for
     * groupLengthArray.
     */
    public int[] createColumnLengthArray() {
        int[] ret = new int[floorNameList.size()];
        for (int i = 0; i < floorNameList.size(); i++) {
            ret[i] = floorNameList.get(i).getLength();
        }
        return ret;
    }

    @Override
    public String createQueryPattern() {
        // Adds the schema prefix only when the schema is non-null. Example: schema "s", table "t",
        // id field "code" gives "select code from s.t".
        return "select " + idFieldName + " from " + (schemaName == null ? "" : schemaName + ".") + tableName;
    }


    @Override
    public String[] getUsedFieldNames() {
        return new String[]{idFieldName};
    }

    /**
     * Inner, non-static pair of a floor name and its prefix length; equality and hashing use both
     * fields, which readXML relies on to skip duplicates.
     */
    protected class Column implements Serializable {

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + length;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Column other = (Column) obj;
            if (length != other.length)
                return false;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            return true;
        }

        private static final long serialVersionUID = 2294578503875469776L;
        private String name;
        private int length;

        /**
         * Package-private, so floors are added only through pushFloorName, readXML or code in this
         * package.
         */
        Column(String name, int length) {
            this.name = name;
            this.length = length;
        }

        public String getName() {
            return name;
        }

        public int getLength() {
            return length;
        }

    }
}
