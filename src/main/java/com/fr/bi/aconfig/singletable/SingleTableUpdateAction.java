/*
 * Holds one table's update settings and turns them into timers. scheduleStart cancels the timers
 * of any earlier call through clear, then starts one daemon timer per update time when the
 * schedule is 1. Each run adds a SingleTableTask for the table key to the cube manager. The
 * settings round-trip through JSON (createJSON, parseJSON) and XML (writeXML, readXML), which name
 * the table key's parts differently. Timers are neither written nor cloned, so a parsed or cloned
 * action starts nothing until scheduleStart is called.
 */
package com.fr.bi.aconfig.singletable;

import com.fr.bi.aconfig.UpdateFrequery;
import com.fr.bi.cube.engine.CubeManager;
import com.fr.bi.cube.engine.SingleTableTask;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableConf;
import com.fr.bi.data.BITableKey;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.json.JSONTransform;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * How one table is updated: update type (0 full, 1 incremental through the three SQL statements,
 * 2 not rebuilt while the cube is current) and, when update schedule is 1, its own update times,
 * each queueing a single table task.
 */
public class SingleTableUpdateAction implements XMLable, JSONTransform {
    public static final String XML_TAG = "single_table_update_action";

    /**
     * When null, scheduleStart starts no timers and neither JSON nor XML gets a table part.
     */
    private BITableKey tableKey;
    private int updateType;
    private int updateSchedule;
    /**
     * insert, modify and remove are stored under add_sql, modify_sql and delete_sql in both JSON
     * and XML.
     */
    private String insert;
    private String modify;
    private String remove;
    private List<UpdateFrequery> frequeries = new ArrayList<UpdateFrequery>();
    /**
     * Timers started by scheduleStart are transient, and clone gives the copy an empty list, so
     * only the instance that started them can cancel them.
     */
    private transient List<Timer> timers = new ArrayList<Timer>();

    public SingleTableUpdateAction() {
    }

    public SingleTableUpdateAction(BITableKey tableKey) {
        this.tableKey = tableKey;
    }

    public BITableKey getTableKey() {
        return tableKey;
    }

    public int getUpdateType() {
        return updateType;
    }

    public int getUpdateSchedule() {
        return updateSchedule;
    }

    public String getInsert() {
        return insert;
    }

    public String getModify() {
        return modify;
    }

    public String getRemove() {
        return remove;
    }

    /**
     * Starts one timer per update time when the table has its own schedule.
     */
    public synchronized void scheduleStart() {
        // Cancelling first keeps repeated calls from stacking a second set of timers for the same
        // times.
        clear();
        if (updateSchedule != 1 || tableKey == null) {
            return;
        }
        for (UpdateFrequery frequery : frequeries) {
            // A daemon timer does not keep the JVM alive. Its first run is at the next date
            // CubeEngineUtils computes from the hour and frequency, and it then repeats at the
            // interval given for that frequency.
            Timer timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    CubeManager.getCubeManager().addTask(new SingleTableTask(tableKey));
                }
            }, CubeEngineUtils.getNextRunDate(frequery.getUpdateHour(), frequery.getFrequency()), CubeEngineUtils.getIntervalMillis(frequery.getFrequency()));
            timers.add(timer);
        }
    }

    /**
     * Shares the instance lock with scheduleStart, so a clear cannot interleave with a restart in
     * progress.
     */
    public synchronized void clear() {
        for (Timer timer : timers) {
            timer.cancel();
        }
        timers.clear();
    }

    @Override
    public JSONObject createJSON() throws Exception {
        JSONObject jo = new JSONObject();
        if (tableKey != null) {
            // JSON puts the key's table name under md5_table_name and its show name under
            // table_name, whereas XML uses table_name and show_name.
            jo.put("table", new JSONObject().put("connection_name", tableKey.getDbName()).put("schema_name", tableKey.getSchema())
                    .put("md5_table_name", tableKey.getTableName()).put("table_name", tableKey.getShowName()).put("dbLink", tableKey.getDBLink()));
        }
        jo.put("update_type", updateType).put("update_schedule", updateSchedule)
                .put("add_sql", insert).put("modify_sql", modify).put("delete_sql", remove);
        JSONArray ja = new JSONArray();
        for (UpdateFrequery frequery : frequeries) {
            ja.put(frequery.createJSON());
        }
        jo.put("frequency", ja);
        return jo;
    }

    @Override
    public void parseJSON(JSONObject jo) throws Exception {
        if (jo.has("table")) {
            BITableConf conf = new BITableConf();
            conf.parseJSON(jo.getJSONObject("table"));
            // Without a table entry the current key is kept; otherwise BITableConf builds it from
            // the nested object.
            tableKey = conf.createKey();
        }
        // Missing keys reset the settings to 0 or null, and the update times are replaced rather
        // than appended.
        updateType = jo.has("update_type") ? jo.getInt("update_type") : 0;
        updateSchedule = jo.has("update_schedule") ? jo.getInt("update_schedule") : 0;
        insert = jo.has("add_sql") ? jo.getString("add_sql") : null;
        modify = jo.has("modify_sql") ? jo.getString("modify_sql") : null;
        remove = jo.has("delete_sql") ? jo.getString("delete_sql") : null;
        frequeries = new ArrayList<UpdateFrequery>();
        if (jo.has("frequency")) {
            JSONArray ja = jo.getJSONArray("frequency");
            for (int i = 0; i < ja.length(); i++) {
                UpdateFrequery frequery = new UpdateFrequery();
                frequery.parseJSON(ja.getJSONObject(i));
                frequeries.add(frequery);
            }
        }
    }

    @Override
    public void readXML(XMLableReader reader) {
        // The attribute pass resets the fields and empties the update times, and each
        // UpdateFrequery child node then appends one time.
        if (reader.isAttr()) {
            String table = reader.getAttrAsString("table_name", null);
            if (table != null) {
                tableKey = new BITableKey(reader.getAttrAsString("connection_name", ""), reader.getAttrAsString("schema_name", null),
                        table, reader.getAttrAsString("show_name", null), reader.getAttrAsString("dbLink", null));
            }
            updateType = reader.getAttrAsInt("update_type", 0);
            updateSchedule = reader.getAttrAsInt("update_schedule", 0);
            insert = reader.getAttrAsString("add_sql", null);
            modify = reader.getAttrAsString("modify_sql", null);
            remove = reader.getAttrAsString("delete_sql", null);
            frequeries.clear();
        } else if (reader.isChildNode() && ComparatorUtils.equals(reader.getTagName(), UpdateFrequery.XML_TAG)) {
            UpdateFrequery frequery = new UpdateFrequery();
            reader.readXMLObject(frequery);
            frequeries.add(frequery);
        }
    }

    @Override
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG);
        if (tableKey != null) {
            writer.attr("connection_name", tableKey.getDbName()).attr("schema_name", tableKey.getSchema())
                    .attr("table_name", tableKey.getTableName()).attr("show_name", tableKey.getShowName()).attr("dbLink", tableKey.getDBLink());
        }
        writer.attr("update_type", updateType).attr("update_schedule", updateSchedule)
                .attr("add_sql", insert).attr("modify_sql", modify).attr("delete_sql", remove);
        for (UpdateFrequery frequery : frequeries) {
            frequery.writeXML(writer);
        }
        writer.end();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SingleTableUpdateAction cloned = (SingleTableUpdateAction) super.clone();
        // The clone gets a new list holding the same UpdateFrequery objects, so adding or removing
        // times on it leaves the original's list untouched.
        cloned.frequeries = new ArrayList<UpdateFrequery>(frequeries);
        cloned.timers = new ArrayList<Timer>();
        return cloned;
    }
}
