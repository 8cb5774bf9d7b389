/*
 * Builds one added column by looking up the text of each parent row's target field in the
 * relation's value-to-group map. The relation is the whole configuration. Setting it also fixes
 * the new column's name, its type 1 and its size. The JSON form is the relation's own JSON, and
 * the XML form stores that JSON as an attribute beside the table name and md5. The md5 is built
 * once, from the field name, the target field name and the group text, and then kept.
 */
package com.fr.bi.aconfig.etloprator;

import com.fr.bi.aconfig.BIETLBusiTable;
import com.fr.bi.aconfig.fieldrelation.BIFieldGroupRelation;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.newio.NIOWriter;
import com.fr.bi.cube.engine.utils.BIMD5Utils;
import com.fr.bi.data.BIDataColumn;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.security.MessageDigest;
import java.util.Map;

/**
 * Adds a text column naming the group that each row's value of the target field belongs to, or
 * null when the value is in no group.
 */
public class BIFieldGroupOprator extends BIAddColumnOprator {
	public static final String XML_TAG = "BIFieldGroupOprator";
	private BIFieldGroupRelation relation;

	public BIFieldGroupOprator() {
	}

	public BIFieldGroupOprator(BIFieldGroupRelation relation) {
		setRelation(relation);
	}

	/**
	 * The relation constructor and parseJSON both go through here, so fieldName, columnType and
	 * columnSize always follow the current relation.
	 */
	private void setRelation(BIFieldGroupRelation relation) {
		this.relation = relation;
		this.fieldName = relation.getFieldName();
		this.columnType = 1;
		this.columnSize = relation.getColumnSize();
	}

	@Override
	public String getXMLTAG() {
		return XML_TAG;
	}

	@Override
	public JSONObject createJSON() throws Exception {
		return relation.asJsonObject();
	}

	@Override
	public void parseJSON(JSONObject jo) throws Exception {
		setRelation(BIFieldGroupRelation.parseJson(jo));
	}

	@Override
	public String createMD5Value() {
		// The digest is built only while md5 is empty, so an md5 read from XML is kept as it is. A
		// failure leaves md5 empty, and the next call tries again.
		if (StringUtils.isEmpty(md5)) {
			try {
				MessageDigest messageDigest = BIMD5Utils.getMessageDigest();
				messageDigest.update(relation.getFieldName().getBytes());
				messageDigest.update(relation.getTargetFieldName().getBytes());
				messageDigest.update(String.valueOf(relation.getGroup()).getBytes());
				md5 = BIMD5Utils.getMD5String(messageDigest.digest());
			} catch (Exception e) {
				md5 = StringUtils.EMPTY;
			}
		}
		return md5;
	}

	@Override
	public void readXML(XMLableReader reader) {
		if (reader.isAttr()) {
			this.tableName = reader.getAttrAsString("tableName", StringUtils.EMPTY);
			this.md5 = reader.getAttrAsString("md5", StringUtils.EMPTY);
			try {
				// A failed parse is ignored, which leaves the relation and the column settings
				// derived from it as they were.
				parseJSON(new JSONObject(reader.getAttrAsString("relation", "{}")));
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void writeXML(XMLPrintWriter writer) {
		writer.startTAG(XML_TAG);
		writer.attr("tableName", tableName);
		try {
			writer.attr("relation", relation.asJsonObject().toString());
		} catch (Exception e) {
		}
		writer.attr("md5", md5);
		writer.end();
	}

	@Override
	public long writeSimpleIndex(NIOWriter[] writer, long lastRow, BIDataColumn[] dataColumns, int i, BIETLBusiTable table) {
		// Only the first parent's generated index is read, and its row count is both what gets
		// written and what is returned.
		CubeTable parent = table.getParents().get(0).getGeneratingTableIndex();
		int target = parent.getColumnIndex(relation.getTargetFieldName());
		long rowCount = parent.getRowCount();
		Map valueGroups = relation.createValueKeyMap();
		// Only writer[0] is used, since this operator adds a single column.
		NIOWriter oWriter = writer[0];
		for (int r = 0; r < rowCount; r++) {
			// If the target field is missing from the parent, every row gets null. Otherwise the
			// lookup uses the value's text, so 3.0 looks up "3".
			Object value = target < 0 ? null : parent.getRow(target, r);
			oWriter.add(r, value == null ? null : valueGroups.get(BITableETLOprator.text(value)));
		}
		oWriter.save();
		oWriter.clear();
		return rowCount;
	}
}
