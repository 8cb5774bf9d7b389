/*
 * Log entry for a built relation index. It adds the index's duration to the BIConnectionLog data,
 * writes it as a time attribute of a bi_connection_log element and returns it as time in JSON.
 */
package com.fr.bi.log;

import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.json.JSONObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

/**
 * A relation index that was built, with the time it took.
 */
public class BIConnectionCorrectLog extends BIConnectionLog {
	private static final long serialVersionUID = 3326398781186946513L;
	public static final String XML_TAG = "bi_connection_log";

	private long time;

	public BIConnectionCorrectLog() {
	}

	public BIConnectionCorrectLog(ColumnFieldKey ck, long time) {
		super(ck);
		this.time = time;
	}

	@Override
	public long getTime() {
		return time;
	}

	@Override
	public void readXML(XMLableReader reader) {
		super.readXML(reader);
		// The parent's attributes are read first; a missing time reads as 0.
		time = reader.getAttrAsLong("time", 0);
	}

	@Override
	public void writeXML(XMLPrintWriter writer) {
		// The tag opens before the parent writes, so the parent's attributes land on this element
		// next to time.
		writer.startTAG(XML_TAG);
		super.writeXML(writer);
		writer.attr("time", time);
		writer.end();
	}

	@Override
	public JSONObject createJSON() throws Exception {
		JSONObject jo = super.createJSON();
		jo.put("time", time);
		return jo;
	}
}
