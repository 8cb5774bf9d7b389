/*
 * Log entry for a table that was read, holding the read time, the index time and each column's
 * index progress. The info_column methods, createJSON and writeXML all use the same map and are
 * synchronized on the log; readXML is not. The LinkedHashMap keeps columns in insertion order.
 * readTable and writeTable are shared with BITableErrorLog, so both logs store the table
 * attributes the same way.
 */
package com.fr.bi.log;

import com.fr.bi.data.BIAbstractTableDefine;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table that was read: the read time, the index time and the progress of each column index.
 */
public class BITableCorrectLog extends BITableLog {
	private static final long serialVersionUID = 6009287154335227545L;
	public static final String XML_TAG = "bi_table_log";

	private long time;
	private long indexTime;
	/**
	 * column name -> {time, percent, running}
	 */
	private Map<String, long[]> columns = new LinkedHashMap<String, long[]>();

	public BITableCorrectLog() {
	}

	public BITableCorrectLog(BIAbstractTableDefine key, long time) {
		super(key);
		this.time = time;
	}

	public void setIndexTime(long indexTime) {
		this.indexTime = indexTime;
	}

	/**
	 * A column index in progress, percent 0 to 100.
	 */
	public synchronized void info_column(String column, long time, int percent) {
		// Each array is {time, percent, 1}. A later call for the same column replaces the earlier
		// entry, so only the latest progress stays.
		columns.put(column, new long[]{time, percent, 1});
	}

	/**
	 * A finished column index.
	 */
	public synchronized void info_column(String column, long time) {
		// Percent 100 with running flag 0 marks the column finished.
		columns.put(column, new long[]{time, 100, 0});
	}

	@Override
	public boolean isRunning() {
		// Always false: this log describes a finished read.
		return false;
	}

	@Override
	public long getTotalTime() {
		return time;
	}

	@Override
	public synchronized JSONObject createJSON() throws Exception {
		JSONObject jo = super.createJSON();
		jo.put("index_time", indexTime);
		JSONArray ja = new JSONArray();
		for (Map.Entry<String, long[]> entry : columns.entrySet()) {
			// The stored 1/0 flag turns back into a boolean for running.
			ja.put(new JSONObject().put("field_name", entry.getKey()).put("time", entry.getValue()[0])
					.put("percent", entry.getValue()[1]).put("running", entry.getValue()[2] == 1));
		}
		jo.put("columns", ja);
		return jo;
	}

	/**
	 * Called on the log's own element.
	 */
	@Override
	public void readXML(XMLableReader reader) {
		readTable(this, reader);
		time = reader.getAttrAsLong("time", 0);
		indexTime = reader.getAttrAsLong("index_time", 0);
		// Cleared first so that reading into a reused log drops the columns it held before.
		columns.clear();
		reader.readXMLObject(new XMLReadable() {
			@Override
			public void readXML(XMLableReader reader) {
				if (!reader.isAttr() && ComparatorUtils.equals(reader.getTagName(), "column")) {
					// Only column child elements are read. A missing name becomes an empty key, so
					// two unnamed columns collapse into one entry.
					columns.put(reader.getAttrAsString("name", ""), new long[]{reader.getAttrAsLong("time", 0),
							reader.getAttrAsInt("percent", 0), reader.getAttrAsBoolean("running", false) ? 1 : 0});
				}
			}
		});
	}

	@Override
	public synchronized void writeXML(XMLPrintWriter writer) {
		writer.startTAG(XML_TAG);
		writeTable(this, writer);
		writer.attr("time", time).attr("index_time", indexTime);
		for (Map.Entry<String, long[]> entry : columns.entrySet()) {
			// Percent is cast to int to match the getAttrAsInt that readXML uses.
			writer.startTAG("column").attr("name", entry.getKey()).attr("time", entry.getValue()[0])
					.attr("percent", (int) entry.getValue()[1]).attr("running", entry.getValue()[2] == 1).end();
		}
		writer.end();
	}

	static void readTable(BIAbstractTableDefine table, XMLableReader reader) {
		// dbName and tableName default to an empty string, the other attributes to null.
		table.setDbName(reader.getAttrAsString("dbName", ""));
		table.setSchema(reader.getAttrAsString("schema", null));
		table.setTableName(reader.getAttrAsString("tableName", ""));
		table.setTableShowName(reader.getAttrAsString("showName", null));
		table.setDBLink(reader.getAttrAsString("dbLink", null));
	}

	static void writeTable(BIAbstractTableDefine table, XMLPrintWriter writer) {
		writer.attr("dbName", table.getDbName()).attr("schema", table.getSchema()).attr("tableName", table.getTableName())
				.attr("showName", table.getShowName()).attr("dbLink", table.getDBLink());
	}
}
