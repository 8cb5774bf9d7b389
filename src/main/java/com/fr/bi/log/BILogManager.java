/*
 * Tracks the progress of a cube build: start, relation, index and end timestamps, per-table and
 * per-relation logs kept in concurrent maps keyed by table or column key, and detected relation
 * loops. Build code calls logStart, then the info and error methods as work proceeds, then logEnd,
 * which saves the table and relation maps to bi_log.log as XML; createJSON renders the current
 * state for display. Threads can block in registWating until a later update calls invoke, which
 * wakes every registered waiter. The one shared instance is replaced whenever the environment
 * changes.
 */
package com.fr.bi.log;

import com.fr.base.FRContext;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.data.BITableKey;
import com.fr.file.XMLFileManager;
import com.fr.general.ComparatorUtils;
import com.fr.general.GeneralContext;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.stable.EnvChangedListener;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BILogManager extends XMLFileManager {

    static {
        // Registered once when the class loads, so every environment switch rebuilds the shared
        // instance through envChanged.
        GeneralContext.addEnvChangedListener(new EnvChangedListener() {
            @Override
            public void envChanged() {
                BILogManager.envChanged();
            }
        });
    }

    /**
     * Holds the shared instance; envChanged reassigns this field, so it is not final as in a plain
     * holder idiom.
     */
    private static class LOGMANAGERHOLDER {
        private static BILogManager instance = new BILogManager();
    }
	/**
	 * Cached copy of the holder's instance handed out by getInstance; it is null after an
	 * environment change until the next getInstance call.
	 */
	private static BILogManager logManager = null;

    public final static String XML_TAG = "bi_log_manager";

    /**
     * Begins a new build: discards the table, reading and relation logs and the loops from the
     * previous run, stamps cube_start, clears the other timestamps, then wakes waiters so they see
     * the reset state.
     */
    public void logStart() {
        tableLogMap.clear();
        tableReadingLogMap.clear();
        connectionLogMap.clear();
        cube_start = new Date();
        relation_start = null;
        cube_end = null;
        index_start = null;
        // Both loop lists are guarded by the loop_list monitor, the same lock that loop_relation
        // and createJSON take.
        synchronized (loop_list) {
            loop_error.clear();
            loop_list.clear();
        }
        invoke();
    }

    private Date cube_start;
    private Date relation_start;
    private Date cube_end;
    private Date index_start;
    /**
     * Latest log per table for the cube-writing phase; each put replaces that table's earlier
     * state, for example running then correct.
     */
    private Map<BITableKey, BITableLog> tableLogMap = new ConcurrentHashMap<BITableKey, BITableLog>();
    /**
     * Latest log per table for the phase that reads it from the database.
     */
    private Map<BITableKey, BITableLog> tableReadingLogMap = new ConcurrentHashMap<BITableKey, BITableLog>();
    private Map<ColumnFieldKey, BIConnectionLog> connectionLogMap = new ConcurrentHashMap<ColumnFieldKey, BIConnectionLog>();
    /**
     * Monitors of threads blocked in registWating, guarded by this list's own monitor.
     */
    private List<Object> waiting = new ArrayList<Object>();

    /**
     * Parallel to loop_list: loop_error.get(i) is the table name reported for the cycle
     * loop_list.get(i).
     */
    private List<String> loop_error = new ArrayList<String>();
    private List<ArrayList<String>> loop_list = new ArrayList<ArrayList<String>>();

    public void logRelationStart() {
        relation_start = new Date();
    }

    /**
     * The build's end; the table and relation logs are written to bi_log.log before cube_end is
     * shown.
     */
    public void logEnd() {
        // If writing fails, the error is logged and the end time is still recorded.
        try {
            FRContext.getCurrentEnv().writeResource(this);
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
        }
        cube_end = new Date();
    }

    public void logIndexStart() {
        index_start = new Date();
    }

    /**
     * Blocks the caller on o until the next invoke. The entry is added while o's monitor is held,
     * and invoke must take that monitor to notify, so a notify cannot slip in between the add and
     * the wait. An interrupt or a spurious wakeup simply returns.
     */
    public void registWating(Object o) {
        synchronized (o) {
            synchronized (waiting) {
                waiting.add(o);
            }
            try {
                o.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Marks the table as failed; this replaces any running or correct log for it, and later column
     * updates for the table are then dropped.
     */
    public void error_table(BITableKey tableName, String exp) {
        tableLogMap.put(tableName, new BITableErrorLog(tableName, exp));
        invoke();
    }

    public void info_table(BITableKey tableName, long size, int threadNumber) {
        tableLogMap.put(tableName, new BITableRunningLog(tableName, size, threadNumber));
        invoke();
    }

    public void info_table_reading(BITableKey tableName, long size, int threadNumber) {
        tableReadingLogMap.put(tableName, new BITableRunningLog(tableName, size, threadNumber));
        invoke();
    }

    public void info_table_reading(BITableKey tableName, long time) {
        tableReadingLogMap.put(tableName, new BITableCorrectLog(tableName, time));
        invoke();
    }

    public void info_table(BITableKey tableName, long time) {
        tableLogMap.put(tableName, new BITableCorrectLog(tableName, time));
        invoke();
    }

    /**
     * Sets the index time only when the table already finished correctly; running, failed or
     * unknown tables are left as they are, and no waiter is woken.
     */
    public void info_table_index(BITableKey tableName, long time) {
        BITableLog log = tableLogMap.get(tableName);
        if (log instanceof BITableCorrectLog) {
            ((BITableCorrectLog) log).setIndexTime(time);
        }
    }

    /**
     * If the table has no cube log yet but its database read finished correctly, a correct log is
     * first built from the reading log with time 0 and stored in tableLogMap. When the entry is
     * running or an error, the column data is dropped, but waiters are still woken.
     */
    public void info_column(BITableKey tableName, String column, long time, int size) {
        BITableLog log = tableLogMap.get(tableName);
        if (log == null) {
            log = tableReadingLogMap.get(tableName);
            if (log instanceof BITableCorrectLog) {
                tableLogMap.put(tableName, new BITableCorrectLog(log, 0L));
                log = tableLogMap.get(tableName);
            }
        }
        if (log instanceof BITableCorrectLog) {
            ((BITableCorrectLog) log).info_column(column, time, size);
        }
        invoke();
    }

    /**
     * Same lookup and promotion as the overload above, without a size.
     */
    public void info_column(BITableKey tableName, String column, long time) {
        BITableLog log = tableLogMap.get(tableName);
        if (log == null) {
            log = tableReadingLogMap.get(tableName);
            if (log instanceof BITableCorrectLog) {
                tableLogMap.put(tableName, new BITableCorrectLog(log, 0L));
                log = tableLogMap.get(tableName);
            }
        }
        if (log instanceof BITableCorrectLog) {
            ((BITableCorrectLog) log).info_column(column, time);
        }
        invoke();
    }

    /**
     * Each call replaces the earlier state of that relation.
     */
    public void error_relation(ColumnFieldKey key, String exp) {
        connectionLogMap.put(key, new BIConnectionErrorLog(key, exp));
        invoke();
    }

    public void info_relation(ColumnFieldKey key, long size, int threadNumber) {
        connectionLogMap.put(key, new BIConnnectionRunningLog(key, size, threadNumber));
        invoke();
    }

    public void info_relation(ColumnFieldKey key, long time) {
        connectionLogMap.put(key, new BIConnectionCorrectLog(key, time));
        invoke();
    }

    /**
     * Records relation cycles, one per map entry keyed by a table name. Each list is sorted in
     * place, changing the caller's list, so cycles naming the same members in any order compare
     * equal; a cycle already stored is skipped and keeps its first table name. Example: {t1:[b,a]}
     * stores [a,b] under t1, and a later {t2:[a,b]} adds nothing.
     */
    public void loop_relation(Map<String, ArrayList<String>> lp) {
        synchronized (loop_list) {
            for (Map.Entry<String, ArrayList<String>> entry : lp.entrySet()) {
                String table = entry.getKey();
                ArrayList<String> list = entry.getValue();
                Collections.sort(list);
                boolean have = false;
                for (int i = 0; i < loop_list.size(); i++) {
                    ArrayList<String> comparable = loop_list.get(i);
                    Collections.sort(comparable);
                    if (ComparatorUtils.equals(list, comparable)) {
                        have = true;
                        break;
                    }
                }
                if (!have) {
                    loop_list.add(list);
                    loop_error.add(table);
                }
            }
        }
    }

    /**
     * The list is copied and cleared under its lock, and notifications go out after that lock is
     * released, because registWating takes o's monitor before the list's; taking them in the
     * opposite order here could deadlock.
     */
    private void invoke() {
        List<Object> toWake;
        synchronized (waiting) {
            toWake = new ArrayList<Object>(waiting);
            waiting.clear();
        }
        Iterator<Object> it = toWake.iterator();
        while (it.hasNext()) {
            Object waittd = it.next();
            if (waittd != null) {
                synchronized (waittd) {
                    waittd.notifyAll();
                }
            }
            it.remove();
        }
    }

    /**
     * Shares the class monitor with envChanged, so a caller never sees a half-swapped instance;
     * after a swap it picks up the new holder instance.
     */
    public static synchronized BILogManager getInstance() {
        if (logManager == null) {
            logManager = BILogManager.LOGMANAGERHOLDER.instance;
        }
        return logManager;
    }

    /**
     * Wakes threads waiting on the old manager, then installs a fresh manager and has it read its
     * XML file; the old instance's in-memory logs are not carried over.
     */
    protected static synchronized void envChanged() {
        if (logManager != null) {
            logManager.invoke();
        }
        logManager = null;
        BILogManager.LOGMANAGERHOLDER.instance = new BILogManager();
        BILogManager.LOGMANAGERHOLDER.instance.readXMLFile();
    }

    @Override
    public String fileName() {
        return "bi_log.log";
    }

    private void BITableLogSort(List<BITableLog> l) {
    }

    /**
     * Puts running logs first and sorts each group newest time first. Example: done(9),
     * running(2), done(3) sorts as running(2), done(9), done(3).
     */
    private void BIConnectionSort(List<BIConnectionLog> l) {
        Collections.sort(l, new Comparator<BIConnectionLog>() {
            @Override
            public int compare(BIConnectionLog o1, BIConnectionLog o2) {

                if (o1.isRunning()) {
                    if (o2.isRunning()) {
                        return compareTimeDescending(o1, o2);
                    }
                    return -1;
                }
                if (o2.isRunning()) {
                    return 1;
                }
                return compareTimeDescending(o1, o2);
            }

            // newer logs first; equal times compare as equal
            private int compareTimeDescending(BIConnectionLog o1, BIConnectionLog o2) {
                if (o1.getTime() < o2.getTime()) {
                    return 1;
                }
                return o1.getTime() > o2.getTime() ? -1 : 0;
            }
        });
    }

    /**
     * Sends failed table logs into the errors array as JSON and collects the rest for rendering.
     */
    private void addTableLog(JSONArray errors, List<BITableLog> tables) throws Exception {
        Iterator<Map.Entry<BITableKey, BITableLog>> it = tableLogMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BITableKey, BITableLog> entry = it.next();
            BITableLog log = entry.getValue();
            if (log instanceof ErrorLog) {
                errors.put(log.createJSON());
            } else {
                tables.add(log);
            }
        }
    }

    /**
     * Skips a reading log when the same table failed in the cube phase, so that table appears only
     * under errors.
     */
    private void addTableReadingLog(List<BITableLog> tables) throws Exception {
        Iterator<Map.Entry<BITableKey, BITableLog>> it = tableReadingLogMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BITableKey, BITableLog> entry = it.next();
            BITableLog log = entry.getValue();
            BITableLog errorLog = tableLogMap.get(entry.getKey());
            if (errorLog instanceof BITableErrorLog) {
                continue;
            }
            tables.add(log);
        }
    }

    /**
     * Same split as addTableLog; relation errors come after table errors in the errors array.
     */
    private void addConnectionLog(JSONArray errors, List<BIConnectionLog> connections) throws Exception {
        Iterator<Map.Entry<ColumnFieldKey, BIConnectionLog>> it = connectionLogMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ColumnFieldKey, BIConnectionLog> entry = it.next();
            BIConnectionLog log = entry.getValue();
            if (log instanceof ErrorLog) {
                errors.put(log.createJSON());
            } else {
                connections.add(log);
            }
        }
    }

    /**
     * Builds the status snapshot: timestamps as epoch milliseconds, plus arrays for errors, loop
     * reports, cube tables, relations and database reads.
     */
    public JSONObject createJSON() throws Exception {
        JSONObject jo = new JSONObject();
        JSONArray errors = new JSONArray();
        JSONArray loop_err = new JSONArray();
        JSONArray tables = new JSONArray();
        JSONArray connections = new JSONArray();
        JSONArray tableReadings = new JSONArray();
        // Unset timestamps are left out instead of written as null; for example, cube_end is
        // absent while a build runs.
        if (cube_start != null) {
            jo.put("cube_start", cube_start.getTime());
        }
        if (relation_start != null) {
            jo.put("relation_start", relation_start.getTime());
        }
        if (cube_end != null) {
            jo.put("cube_end", cube_end.getTime());
        }
        if (index_start != null) {
            jo.put("index_start", index_start.getTime());
        }
        jo.put("errors", errors);
        jo.put("loop_err", loop_err);
        jo.put("tables", tables);
        jo.put("connections", connections);
        jo.put("readingdb", tableReadings);
        synchronized (loop_list) {
            // Each loop is reported only under the table name it was first seen with.
            for (int i = 0; i < loop_error.size(); i++) {
                loop_err.put(new JSONObject().put("loops", loop_error.get(i)));
            }
        }
        List<BITableLog> tableLogs = new ArrayList<BITableLog>();
        addTableLog(errors, tableLogs);
        BITableLogSort(tableLogs);
        for (BITableLog log : tableLogs) {
            tables.put(log.createJSON());
        }

        List<BITableLog> tableReadingLogs = new ArrayList<BITableLog>();
        addTableReadingLog(tableReadingLogs);
        BITableLogSort(tableReadingLogs);
        for (BITableLog log : tableReadingLogs) {
            tableReadings.put(log.createJSON());
        }

        List<BIConnectionLog> connLogs = new ArrayList<BIConnectionLog>();
        addConnectionLog(errors, connLogs);
        BIConnectionSort(connLogs);
        for (BIConnectionLog log : connLogs) {
            connections.put(log.createJSON());
        }
        return jo;
    }

    /**
     * Saves only the cube table logs, under A, and the relation logs, under B; reading logs, loop
     * reports and timestamps are not written.
     */
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG);
        writer.startTAG("A");
        for (Map.Entry<BITableKey, BITableLog> entry : tableLogMap.entrySet()) {
            BITableLog Log = entry.getValue();
            Log.writeXML(writer);
        }
        writer.end();
        writer.startTAG("B");
        for (Map.Entry<ColumnFieldKey, BIConnectionLog> entry : connectionLogMap.entrySet()) {
            BIConnectionLog Log = entry.getValue();
            Log.writeXML(writer);
        }
        writer.end();
        writer.end();
    }

    /**
     * Restores the maps written by writeXML. Under A, bi_table_log becomes a correct table log and
     * error_log an error log, each keyed by the key it rebuilds; under B, the correct-log tag and
     * XMLable become relation logs keyed by their column field. Any other tag is skipped.
     */
    public void readXML(XMLableReader reader) {
        if (reader.isChildNode()) {
            reader.readXMLObject(new XMLReadable() {
                @Override
                public void readXML(XMLableReader reader) {
                    if (reader.isChildNode()) {
                        String tagName = reader.getTagName();
                        if (ComparatorUtils.equals(tagName, "A")) {
                            reader.readXMLObject(new XMLReadable() {
                                @Override
                                public void readXML(XMLableReader reader) {
                                    String tagName = reader.getTagName();
                                    if (ComparatorUtils.equals(tagName, "bi_table_log")) {
                                        BITableCorrectLog log = new BITableCorrectLog();
                                        log.readXML(reader);
                                        tableLogMap.put(log.createKey(), log);
                                    } else if(ComparatorUtils.equals(tagName, "error_log")){
                                            BITableErrorLog log = new BITableErrorLog();
                                        log.readXML(reader);
                                        tableLogMap.put(log.createKey(), log);
                                    }
                                }
                            });
                        } else if (ComparatorUtils.equals(tagName, "B")) {
                            reader.readXMLObject(new XMLReadable() {
                                @Override
                                public void readXML(XMLableReader reader) {
                                    String tagName = reader.getTagName();
                                    if (ComparatorUtils.equals(tagName, BIConnectionCorrectLog.XML_TAG)) {
                                        BIConnectionCorrectLog log = new BIConnectionCorrectLog();
                                        reader.readXMLObject(log);
                                        connectionLogMap.put(log.getColumnFieldKey(), log);
                                    } else if(ComparatorUtils.equals(tagName, "XMLable")){
                                            BIConnectionErrorLog log = new BIConnectionErrorLog();
                                        reader.readXMLObject(log);
                                        connectionLogMap.put(log.getColumnFieldKey(), log);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }
}
