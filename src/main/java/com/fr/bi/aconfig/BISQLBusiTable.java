/*
 * Represents a business table defined by a SQL query over a named connection. Its cube name is the
 * MD5 of the connection name plus the query; it is computed lazily, cached in md5TableName, and
 * stored in and restored from XML. getBiTable builds the base table from SQLTableDataSource once
 * and caches it. The inherited connectionName holds a fixed marker, while the real connection
 * lives in sqlConnection.
 */
package com.fr.bi.aconfig;

import com.fr.bi.cube.engine.utils.BIMD5Utils;
import com.fr.bi.data.db.BITable;
import com.fr.bi.data.tabledatapackage.SQLTableDataSource;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.security.MessageDigest;

/**
 * Table read by a SQL query over a named data connection.
 */
public class BISQLBusiTable extends BIMD5BusiTable {
    public static final String XML_TAG = "BISQLBusiTable";
    private String sqlConnection;
    private String query;

    public BISQLBusiTable() {
        // The inherited connection name is a fixed marker; the connection the query actually runs
        // on is kept in sqlConnection.
        this.connectionName = "__FR_BI_SQL__";
    }

    public String getSqlConnection() {
        return sqlConnection;
    }

    public String getQuery() {
        return query;
    }

    public BITable getBiTable() {
        if (biTable == null) {
            // Built on first use and cached; parseJSON leaves this cache as it is.
            biTable = new SQLTableDataSource(getMd5TableName(), this, tableName).getBaseBITable();
        }
        return biTable;
    }

    public boolean isETLTable() {
        return false;
    }

    public boolean supportIncrease() {
        return false;
    }

    @Override
    protected String createMD5TableName() {
        // The hash of the connection name and the query, so one query gives one cube table.
        if (StringUtils.isEmpty(md5TableName)) {
            MessageDigest md5 = BIMD5Utils.getMessageDigest();
            // String.valueOf turns a null connection or query into the text "null", so hashing
            // never fails on null.
            md5.update(String.valueOf(sqlConnection).getBytes());
            md5.update(String.valueOf(query).getBytes());
            md5TableName = BIMD5Utils.getMD5String(md5.digest());
        }
        return md5TableName;
    }

    public JSONObject createJSON() throws Exception {
        JSONObject jo = super.createJSON();
        // In JSON the connection is called dataLinkName, while in XML it is the connection
        // attribute.
        jo.put("table_name", tableName);
        jo.put("dataLinkName", sqlConnection);
        jo.put("query", query);
        return jo;
    }

    public void parseJSON(JSONObject jo) throws Exception {
        // Only keys that are present are applied; absent keys keep their current values.
        if (jo.has("table_name")) {
            tableName = jo.getString("table_name");
        }
        if (jo.has("dataLinkName")) {
            sqlConnection = jo.getString("dataLinkName");
        }
        if (jo.has("query")) {
            query = jo.getString("query");
        }
    }

    public void readXML(XMLableReader reader) {
        tableName = reader.getAttrAsString("table_name", "");
        // The stored name is read back, so the hash is not recomputed after loading.
        md5TableName = reader.getAttrAsString("md5_table_name", null);
        sqlConnection = reader.getAttrAsString("connection", null);
        query = reader.getAttrAsString("query", null);
        fields.clear();
        reader.readXMLObject(new XMLReadable() {
            public void readXML(XMLableReader reader) {
                if (reader.isChildNode() && reader.getTagName().equals(BIBusiField.XML_TAG)) {
                    BIBusiField field = new BIBusiField();
                    reader.readXMLObject(field);
                    fields.put(field.getFieldName(), field);
                }
            }
        });
    }

    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG).attr("table_name", tableName).attr("md5_table_name", md5TableName)
                .attr("connection", sqlConnection).attr("query", query);
        for (BIBusiField field : fields.values()) {
            field.writeXML(writer);
        }
        writer.end();
    }
}
