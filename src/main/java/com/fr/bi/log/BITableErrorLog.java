/*
 * Log entry for a table whose build failed. It stores the table attributes through
 * BITableCorrectLog's shared helpers, adds the error text, and is written as an error_log element.
 */
package com.fr.bi.log;

import com.fr.bi.data.BITableKey;
import com.fr.json.JSONObject;
import com.fr.stable.CodeUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

/**
 * A table whose build failed, with the error text.
 */
public class BITableErrorLog extends BITableLog implements ErrorLog {
	private static final long serialVersionUID = 4472716063426380553L;
	public static final String XML_TAG = "error_log";

	private String error_text;

	public BITableErrorLog() {
	}

	public BITableErrorLog(BITableKey key, String error_text) {
		super(key);
		this.error_text = error_text;
	}

	@Override
	public boolean isRunning() {
		return false;
	}

	@Override
	public long getTotalTime() {
		// Always 0, since no duration is recorded for a failure.
		return 0;
	}

	/**
	 * Called on the log's own element.
	 */
	@Override
	public void readXML(XMLableReader reader) {
		BITableCorrectLog.readTable(this, reader);
		// passwordDecode mirrors the passwordEncode in writeXML, so the two sides have to keep
		// using the same pair.
		error_text = CodeUtils.passwordDecode(reader.getAttrAsString("error_text", ""));
	}

	@Override
	public void writeXML(XMLPrintWriter writer) {
		writer.startTAG(XML_TAG);
		BITableCorrectLog.writeTable(this, writer);
		writer.attr("error_text", CodeUtils.passwordEncode(error_text));
		writer.end();
	}

	@Override
	public JSONObject createJSON() throws Exception {
		JSONObject jo = super.createJSON();
		jo.put("error_text", error_text);
		return jo;
	}
}
