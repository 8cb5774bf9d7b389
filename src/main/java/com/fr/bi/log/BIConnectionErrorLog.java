/*
 * Records a connection log entry that carries an error text besides the column key held by the
 * base log. The text goes into XML encoded with CodeUtils.passwordEncode and is decoded on read,
 * but JSON gets it as plain text.
 */
package com.fr.bi.log;

import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.json.JSONObject;
import com.fr.stable.CodeUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

public class BIConnectionErrorLog extends BIConnectionLog implements ErrorLog {

	private static final long serialVersionUID = 8136592402861545453L;
	private String error_text;

	public BIConnectionErrorLog() {

	}

	public BIConnectionErrorLog(ColumnFieldKey ck, String error_text) {
		super(ck);
		this.error_text = error_text;
	}

	@Override
	public void readXML(XMLableReader reader) {
		// Only attribute events are handled, because the base fields and the error text are all
		// attributes of one element.
		if (reader.isAttr()) {
			super.readXML(reader);
			error_text = CodeUtils.passwordDecode(reader.getAttrAsString(
					"error_text", "xml读写失败啦"));
		}
	}

	@Override
	public void writeXML(XMLPrintWriter writer) {
		// Attributes from super and error_text must be written between startTAG and end so they
		// land on this element.
		writer.startTAG("XMLable");
		super.writeXML(writer);
		writer.attr("error_text", CodeUtils.passwordEncode(error_text));
		writer.end();
	}

	@Override
	public JSONObject createJSON() throws Exception {
		JSONObject jo = super.createJSON();
		jo.put("error_text", error_text);
		return jo;
	}

	@Override
	public long getTime() {
		return 0;
	}

}
