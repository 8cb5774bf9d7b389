/*
 * Base for grouping definitions that keep their JSON form in valueJo and round-trip it through
 * XML. writeXML stores the text of createJSON as a value attribute, and readXML hands that
 * attribute to the subclass's parseJSON. Errors in either direction are printed and swallowed, and
 * the group is left as it was.
 */
package com.fr.bi.report.data.group;

import com.fr.json.JSONObject;
import com.fr.json.JSONTransform;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

/**
 * Group 定义 分组类接口
 */
public abstract class Group implements JSONTransform, Cloneable, XMLable {

	protected JSONObject valueJo;

	/**
	 * 判断是否为空分组
	 * 
	 * @return 是否为空
	 */
	public abstract boolean isNullGroup();

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public JSONObject createJSON() throws Exception {
		return valueJo;
	}

	@Override
	public void readXML(XMLableReader reader) {
		// Only a tag named "value" is parsed, and an absent attribute yields an empty string.
		if (reader.getTagName().equals("value")) {
			try {
				parseJSON(new JSONObject(reader.getAttrAsString("value", "")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void writeXML(XMLPrintWriter writer) {
		writer.startTAG("XMLable");
		try {
			writer.attr("value", createJSON().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		writer.end();
	}
}
