// Stand-in for the host platform: the registry of named JDBC connections and server data sets (SQL queries), kept in <env>/resources/datasource.xml.
package com.fr.file;

import com.fr.base.TableData;
import com.fr.data.impl.Connection;
import com.fr.data.impl.DBTableData;
import com.fr.data.impl.JDBCDatabaseConnection;
import com.fr.data.impl.NameDatabaseConnection;
import com.fr.general.ComparatorUtils;
import com.fr.general.GeneralContext;
import com.fr.stable.CodeUtils;
import com.fr.stable.EnvChangedListener;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Connections are JDBCDatabaseConnection or NameDatabaseConnection; server data sets are
 * DBTableData. Other kinds are held but not saved.
 */
public class DatasourceManager extends XMLFileManager {

    private static final String XML_TAG = "DatasourceManager";
    private static final String CONNECTION_TAG = "Connection";
    private static final String TABLEDATA_TAG = "TableData";

    private static DatasourceManager instance;

    private final Map<String, Connection> connections = new LinkedHashMap<String, Connection>();
    private final Map<String, TableData> tableDatas = new LinkedHashMap<String, TableData>();

    static {
        // the next getInstance reads the new env's file
        GeneralContext.addEnvChangedListener(new EnvChangedListener() {
            @Override
            public void envChanged() {
                synchronized (DatasourceManager.class) {
                    instance = null;
                }
            }
        });
    }

    public static synchronized DatasourceManager getInstance() {
        if (instance == null) {
            instance = new DatasourceManager();
            instance.readXMLFile();
        }
        return instance;
    }

    @Override
    public String fileName() {
        return "datasource.xml";
    }

    public synchronized Connection getConnection(String name) {
        return connections.get(name);
    }

    public synchronized Iterator<String> getConnectionNameIterator() {
        return new ArrayList<String>(connections.keySet()).iterator();
    }

    public synchronized void putConnection(String name, Connection connection) {
        connections.put(name, connection);
    }

    public synchronized void removeConnection(String name) {
        connections.remove(name);
    }

    /**
     * The connection keeps its place in the order under the new name.
     */
    public synchronized void renameConnection(String oldName, String newName) {
        rename(connections, oldName, newName);
    }

    public synchronized TableData getTableData(String name) {
        return tableDatas.get(name);
    }

    public synchronized Iterator<String> getTableDataNameIterator() {
        return new ArrayList<String>(tableDatas.keySet()).iterator();
    }

    public synchronized void putTableData(String name, TableData tableData) {
        tableDatas.put(name, tableData);
    }

    public synchronized void removeTableData(String name) {
        tableDatas.remove(name);
    }

    public synchronized void renameTableData(String oldName, String newName) {
        rename(tableDatas, oldName, newName);
    }

    private static <T> void rename(Map<String, T> map, String oldName, String newName) {
        if (!map.containsKey(oldName) || ComparatorUtils.equals(oldName, newName)) {
            return;
        }
        Map<String, T> copy = new LinkedHashMap<String, T>(map);
        map.clear();
        for (Map.Entry<String, T> e : copy.entrySet()) {
            if (ComparatorUtils.equals(e.getKey(), newName)) {
                continue;
            }
            map.put(ComparatorUtils.equals(e.getKey(), oldName) ? newName : e.getKey(), e.getValue());
        }
    }

    @Override
    public synchronized void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG);
        for (Map.Entry<String, Connection> e : connections.entrySet()) {
            writeConnection(writer, e.getKey(), e.getValue());
        }
        for (Map.Entry<String, TableData> e : tableDatas.entrySet()) {
            if (e.getValue() instanceof DBTableData) {
                DBTableData tableData = (DBTableData) e.getValue();
                writer.startTAG(TABLEDATA_TAG).attr("name", e.getKey()).attr("query", tableData.getQuery());
                writeConnection(writer, null, tableData.getDatabase());
                writer.end();
            }
        }
        writer.end();
    }

    private static void writeConnection(XMLPrintWriter writer, String name, Connection connection) {
        if (connection instanceof NameDatabaseConnection) {
            writer.startTAG(CONNECTION_TAG).attr("name", name)
                    .attr("database", ((NameDatabaseConnection) connection).getName()).end();
        } else if (connection instanceof JDBCDatabaseConnection) {
            JDBCDatabaseConnection jdbc = (JDBCDatabaseConnection) connection;
            writer.startTAG(CONNECTION_TAG).attr("name", name)
                    .attr("driver", jdbc.getDriver())
                    .attr("url", jdbc.getURL())
                    .attr("user", jdbc.getUser())
                    .attr("password", CodeUtils.passwordEncode(jdbc.getPassword()))
                    .attr("originalCharsetName", jdbc.getOriginalCharsetName())
                    .attr("newCharsetName", jdbc.getNewCharsetName())
                    .end();
        }
    }

    @Override
    public synchronized void readXML(XMLableReader reader) {
        if (!reader.isChildNode()) {
            return;
        }
        String name = reader.getAttrAsString("name", null);
        if (CONNECTION_TAG.equals(reader.getTagName())) {
            Connection connection = readConnection(reader);
            if (name != null) {
                connections.put(name, connection);
            }
        } else if (TABLEDATA_TAG.equals(reader.getTagName())) {
            final String query = reader.getAttrAsString("query", null);
            final Connection[] database = new Connection[1];
            reader.readXMLObject(new XMLReadable() {
                @Override
                public void readXML(XMLableReader reader) {
                    if (!reader.isAttr() && CONNECTION_TAG.equals(reader.getTagName())) {
                        database[0] = readConnection(reader);
                    }
                }
            });
            if (name != null) {
                tableDatas.put(name, new DBTableData(database[0], query));
            }
        }
    }

    private static Connection readConnection(XMLableReader reader) {
        String database = reader.getAttrAsString("database", null);
        if (database != null) {
            return new NameDatabaseConnection(database);
        }
        JDBCDatabaseConnection jdbc = new JDBCDatabaseConnection();
        jdbc.setDriver(reader.getAttrAsString("driver", null));
        jdbc.setURL(reader.getAttrAsString("url", null));
        jdbc.setUser(reader.getAttrAsString("user", null));
        jdbc.setPassword(CodeUtils.passwordDecode(reader.getAttrAsString("password", null)));
        jdbc.setOriginalCharsetName(reader.getAttrAsString("originalCharsetName", null));
        jdbc.setNewCharsetName(reader.getAttrAsString("newCharsetName", null));
        return jdbc;
    }
}
