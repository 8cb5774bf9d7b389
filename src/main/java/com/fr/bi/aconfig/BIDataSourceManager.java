/*
 * Holds the ETL and mining tables that persist to bi_datasource.xml, plus an in-memory index of id
 * tables that is never written to that file. The singleton is built lazily and filled from the
 * file; an environment change drops it, so the next getInstance rebuilds it. Id tables register
 * themselves through addMD5Table while packs are read. A lookup that misses triggers scanPacks, at
 * most once per instance, to pick up packs read before this instance existed. The maps are touched
 * only under the instance lock, and iterators are handed out over copies.
 */
package com.fr.bi.aconfig;

import com.fr.base.FRContext;
import com.fr.bi.data.db.ETLTable;
import com.fr.bi.data.db.MiningTable;
import com.fr.file.XMLFileManager;
import com.fr.general.ComparatorUtils;
import com.fr.general.GeneralContext;
import com.fr.stable.EnvChangedListener;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the ETL and mining tables in bi_datasource.xml, and knows the md5-backed tables of the
 * packs by id. The md5 tables are saved with their packs and register here when they are read.
 */
public class BIDataSourceManager extends XMLFileManager {
    public static final String XML_TAG = "BIDataSourceManager";
    private static BIDataSourceManager manager;

    private Map<String, ETLTable> etlTables = new LinkedHashMap<String, ETLTable>();
    private Map<String, MiningTable> miningTables = new LinkedHashMap<String, MiningTable>();
    /**
     * Keyed by each id table's getMd5TableName(), the same key that getMD5TableByID looks up with
     * an id. This map is not written to the file.
     */
    private Map<String, BIIDBusiTable> md5Tables = new LinkedHashMap<String, BIIDBusiTable>();
    /**
     * Set as soon as a scan starts, so a later miss never rescans. Only replacing the instance
     * after an environment change starts it over.
     */
    private boolean packsScanned = false;

    static {
        // Registered when the class loads, so every later environment change discards the cached
        // instance.
        GeneralContext.addEnvChangedListener(new EnvChangedListener() {
            @Override
            public void envChanged() {
                BIDataSourceManager.envChanged();
            }
        });
    }

    /**
     * Synchronized on the class, with readXMLFile run inside the lock, so concurrent first callers
     * wait and all get the same filled instance.
     */
    public static synchronized BIDataSourceManager getInstance() {
        if (manager == null) {
            manager = new BIDataSourceManager();
            manager.readXMLFile();
        }
        return manager;
    }

    /**
     * After this, every registration held by the old instance is gone; the new instance's first
     * miss rebuilds the md5 index through scanPacks.
     */
    public static synchronized void envChanged() {
        manager = null;
    }

    /**
     * A write failure is logged and not rethrown, so add and remove calls return normally even
     * when the file was not updated.
     */
    private void save() {
        try {
            FRContext.getCurrentEnv().writeResource(this);
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
        }
    }

    public synchronized void addETLTable(String name, ETLTable table) {
        etlTables.put(name, table);
        save();
    }

    public synchronized Iterator<Map.Entry<String, ETLTable>> getETLTableIterator() {
        // The copy lets callers iterate without holding the lock and without clashing with
        // concurrent adds or removes.
        return new LinkedHashMap<String, ETLTable>(etlTables).entrySet().iterator();
    }

    public synchronized ETLTable getETLTable(String name) {
        return etlTables.get(name);
    }

    public synchronized void removeETLTable(String name) {
        etlTables.remove(name);
        save();
    }

    public synchronized Iterator<Map.Entry<String, MiningTable>> getMiningTableIterator() {
        return new LinkedHashMap<String, MiningTable>(miningTables).entrySet().iterator();
    }

    public synchronized void addMiningTable(String name, MiningTable table) {
        miningTables.put(name, table);
        save();
    }

    public synchronized MiningTable getMiningTable(String name) {
        return miningTables.get(name);
    }

    public synchronized void removeMiningTable(String name) {
        miningTables.remove(name);
    }

    /**
     * The md5 table behind an id, or null.
     */
    public BIMD5BusiTable getMD5TableByID(String id) {
        // On a miss, the packs are scanned at most once per instance and the lookup is retried.
        // After that, misses return null at once.
        BIIDBusiTable table = getIDTable(id);
        if (table == null && scanPacks()) {
            table = getIDTable(id);
        }
        return table == null ? null : table.getMd5Table();
    }

    private synchronized BIIDBusiTable getIDTable(String id) {
        return md5Tables.get(id);
    }

    /**
     * Once, registers the id tables of the packs read before this manager was made (after an env
     * change). Returns whether it ran. The packs are read outside this manager's lock, because
     * reading them registers tables here.
     */
    private boolean scanPacks() {
        // The flag is claimed under the lock, but the scan itself runs outside it. A concurrent
        // caller that misses during a scan therefore gets false and does not wait for the scan to
        // finish.
        synchronized (this) {
            if (packsScanned) {
                return false;
            }
            packsScanned = true;
        }
        BIBusiPackManagerInterface packManager = BIInterfaceAdapter.getBIBusiPackManager();
        // Two arrays are scanned: the packs in analysis use and the latest packages. A null array
        // is skipped by the loop condition.
        for (BIBusiPack[] packs : new BIBusiPack[][]{packManager.getAllAnalysisUseBIPack(), packManager.getLastestedPackage()}) {
            for (int i = 0; packs != null && i < packs.length; i++) {
                Iterator<Map.Entry<String, BIAbstractBusiTable[]>> it = packs[i].getConnectionIterator();
                while (it.hasNext()) {
                    for (BIAbstractBusiTable table : it.next().getValue()) {
                        // Only id tables not yet registered are added, so an entry created while
                        // reading is kept. When both arrays hold the same key, the first one seen
                        // wins.
                        if (table instanceof BIIDBusiTable && getIDTable(table.getMd5TableName()) == null) {
                            addMD5Table((BIIDBusiTable) table);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * The md5 table named so, or the ETL table that holds an operator or parent of that name.
     */
    public BIMD5BusiTable getMD5TableByMD5NameOrChildName(String name) {
        // The exact id is tried first, and that lookup may already use up the one scan.
        BIMD5BusiTable byId = getMD5TableByID(name);
        if (byId != null) {
            return byId;
        }
        BIMD5BusiTable found = findByMD5NameOrChildName(name);
        // When the id lookup above has already scanned, scanPacks returns false here and the
        // search is not repeated.
        if (found == null && scanPacks()) {
            found = findByMD5NameOrChildName(name);
        }
        return found;
    }

    private synchronized BIMD5BusiTable findByMD5NameOrChildName(String name) {
        // Tables are visited in registration order, so when several match, the earliest registered
        // wins. For an ETL table only getETLBusiTable decides, and the ETL's own md5 name is not
        // compared.
        for (BIIDBusiTable table : md5Tables.values()) {
            BIMD5BusiTable md5Table = table.getMd5Table();
            if (md5Table instanceof BIETLBusiTable) {
                BIETLBusiTable etl = ((BIETLBusiTable) md5Table).getETLBusiTable(name);
                if (etl != null) {
                    return etl;
                }
            } else if (md5Table != null && (md5Table.isNameInTable(name) || ComparatorUtils.equals(md5Table.getMd5TableName(), name))) {
                return md5Table;
            }
        }
        return null;
    }

    public synchronized void addMD5Table(BIIDBusiTable table) {
        md5Tables.put(table.getMd5TableName(), table);
    }

    public synchronized void editMD5Table(BIIDBusiTable table) {
        md5Tables.put(table.getMd5TableName(), table);
    }

    /**
     * Removes the table of that connection whose id or md5 name is given.
     */
    public synchronized void removeMD5Table(String connection, String md5NameOrId) {
        // Removes every matching entry, not just the first. The connection must be equal, and the
        // name may be the key or any name the table's isNameInTable accepts, such as its id.
        Iterator<Map.Entry<String, BIIDBusiTable>> it = md5Tables.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, BIIDBusiTable> entry = it.next();
            BIIDBusiTable table = entry.getValue();
            if (ComparatorUtils.equals(table.getConnectionName(), connection)
                    && (ComparatorUtils.equals(entry.getKey(), md5NameOrId) || table.isNameInTable(md5NameOrId))) {
                it.remove();
            }
        }
    }

    @Override
    public String fileName() {
        return "bi_datasource.xml";
    }

    @Override
    public void readXML(XMLableReader reader) {
        // Only element children are read; attributes of the root tag are ignored.
        if (reader.isChildNode() && !reader.isAttr()) {
            String tagName = reader.getTagName();
            if (ComparatorUtils.equals(tagName, ETLTable.XML_TAG)) {
                ETLTable table = new ETLTable();
                reader.readXMLObject(table);
                // Entries are keyed by the table name read from the file, so a later entry with
                // the same name replaces an earlier one.
                etlTables.put(table.getTableName(), table);
            } else if (ComparatorUtils.equals(tagName, MiningTable.XML_TAG)) {
                MiningTable table = new MiningTable();
                reader.readXMLObject(table);
                try {
                    // If setStream or setTable fails, the error is logged and the table is still
                    // registered.
                    table.setStream();
                    table.setTable();
                } catch (Exception e) {
                    FRContext.getLogger().error(e.getMessage(), e);
                }
                miningTables.put(table.getTableName(), table);
            }
        }
    }

    @Override
    public synchronized void writeXML(XMLPrintWriter writer) {
        // Only ETL and mining tables are written; the md5 index is rebuilt from the packs.
        writer.startTAG(XML_TAG);
        for (ETLTable table : etlTables.values()) {
            table.writeXML(writer);
        }
        for (MiningTable table : miningTables.values()) {
            table.writeXML(writer);
        }
        writer.end();
    }
}
