/*
 * Builds one column per level of a coded id, reading from the first parent's generated index. The
 * level names, prefix lengths and column sizes sit in three stores kept in step by addFloor. JSON
 * and XML carry these together with the id field, an optional parent id field and a total length.
 * writeSimpleIndex loads all ids once, asks createFloorValues for each row's level values, and
 * writes each level to the output column with the same name. Overriding createFloorValues changes
 * the split, and the method is given the full id and parent id arrays.
 */
package com.fr.bi.aconfig.etloprator;

import com.fr.bi.aconfig.BIETLBusiTable;
import com.fr.bi.aconfig.fieldrelation.BIOneFieldUnionRelation;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.newio.NIOWriter;
import com.fr.bi.cube.engine.utils.BIMD5Utils;
import com.fr.bi.data.BIDataColumn;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a coded id into one column per level: level i holds the first length(i) characters of
 * the id, or null when the id is shorter.
 */
public class BIOneFieldUnionRelationOprator extends BIFieldUnionRelationOprator {
	public static final String XML_TAG = "BIOneFieldUnionRelationOprator";

	/**
	 * floorNames and floorLengths line up by index, and fields holds each level's size by name.
	 * Only addFloor adds to them, so the three stay in step.
	 */
	protected List<String> floorNames = new ArrayList<String>();
	protected List<Integer> floorLengths = new ArrayList<Integer>();
	protected String parentIdFieldName;
	protected int totalLength;

	public BIOneFieldUnionRelationOprator() {
	}

	/**
	 * Level lengths come from the relation's length array. totalLength stays 0 and
	 * parentIdFieldName stays null here.
	 */
	public BIOneFieldUnionRelationOprator(BIOneFieldUnionRelation relation) {
		this.idFieldName = relation.getIdFieldName();
		int[] lengths = relation.createColumnLengthArray();
		for (int i = 0; i < relation.getColumnLength(); i++) {
			addFloor(relation.getFieldName(i), lengths[i], relation.getColumnSize(i, null));
		}
	}

	protected void addFloor(String name, int length, int size) {
		floorNames.add(name);
		floorLengths.add(length);
		fields.put(name, size);
	}

	@Override
	public String getXMLTAG() {
		return XML_TAG;
	}

	/**
	 * The level values of one id.
	 */
	protected Object[] createFloorValues(Object id, Object[] ids, Object[] parentIds) {
		Object[] values = new Object[floorNames.size()];
		String v = text(id);
		// With lengths {2,4}, "1203" gives "12" and "1203", "123" gives "12" and null, and a null
		// id leaves every level null.
		for (int i = 0; v != null && i < values.length; i++) {
			if (v.length() >= floorLengths.get(i)) {
				values[i] = v.substring(0, floorLengths.get(i));
			}
		}
		return values;
	}

	static String text(Object value) {
		return BITableETLOprator.text(value);
	}

	@Override
	public long writeSimpleIndex(NIOWriter[] writer, long lastRow, BIDataColumn[] dataColumns, int i, BIETLBusiTable table) {
		CubeTable parent = table.getParents().get(0).getGeneratingTableIndex();
		// All ids and parent ids are loaded before any row is processed, because createFloorValues
		// receives the whole arrays and not just the current row.
		int rowCount = (int) parent.getRowCount();
		int idCol = parent.getColumnIndex(idFieldName);
		// Without a parent id field, every parent id is null.
		int pidCol = parentIdFieldName == null ? -1 : parent.getColumnIndex(parentIdFieldName);
		Object[] ids = new Object[rowCount];
		Object[] parentIds = new Object[rowCount];
		for (int r = 0; r < rowCount; r++) {
			ids[r] = idCol < 0 ? null : parent.getRow(idCol, r);
			parentIds[r] = pidCol < 0 ? null : parent.getRow(pidCol, r);
		}
		int[] cols = new int[floorNames.size()];
		for (int f = 0; f < cols.length; f++) {
			// A level with a negative index or a null writer is skipped when values are written.
			cols[f] = getColumnIndex(dataColumns, floorNames.get(f));
		}
		for (int r = 0; r < rowCount; r++) {
			Object[] values = createFloorValues(ids[r], ids, parentIds);
			for (int f = 0; f < cols.length; f++) {
				if (cols[f] >= 0 && writer[cols[f]] != null) {
					writer[cols[f]].add(r, columnValue(dataColumns[cols[f]], values[f]));
				}
			}
		}
		// Each written level is saved and cleared once, after all rows have been added.
		for (int f = 0; f < cols.length; f++) {
			if (cols[f] >= 0 && writer[cols[f]] != null) {
				writer[cols[f]].save();
				writer[cols[f]].clear();
			}
		}
		return rowCount;
	}

	/**
	 * Level text goes into a number column as a number.
	 */
	private static Object columnValue(BIDataColumn column, Object value) {
		// For example, "12" becomes 12.0. Text that does not parse, such as "1A", becomes null
		// instead of stopping the build.
		if (value instanceof String && column.getType() == 0) {
			try {
				return Double.valueOf((String) value);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return value;
	}

	@Override
	public JSONObject createJSON() throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("id_field_name", idFieldName);
		// parentid_field_name is written only when it is set, and parseJSON reads its absence back
		// as null.
		if (parentIdFieldName != null) {
			jo.put("parentid_field_name", parentIdFieldName);
		}
		jo.put("field_length", totalLength);
		JSONArray floors = new JSONArray();
		for (int f = 0; f < floorNames.size(); f++) {
			floors.put(new JSONObject().put("name", floorNames.get(f)).put("length", floorLengths.get(f))
					.put("size", fields.get(floorNames.get(f))));
		}
		jo.put("floors", floors);
		return jo;
	}

	@Override
	public void parseJSON(JSONObject jo) throws Exception {
		idFieldName = jo.getString("id_field_name");
		parentIdFieldName = jo.has("parentid_field_name") ? jo.getString("parentid_field_name") : null;
		totalLength = jo.has("field_length") ? jo.getInt("field_length") : 0;
		// The three level stores are cleared together before they are refilled, so parsing twice
		// does not append duplicate levels.
		floorNames.clear();
		floorLengths.clear();
		fields.clear();
		JSONArray floors = jo.getJSONArray("floors");
		for (int f = 0; f < floors.length(); f++) {
			JSONObject floor = floors.getJSONObject(f);
			addFloor(floor.getString("name"), floor.getInt("length"), floor.getInt("size"));
		}
	}

	@Override
	public String createMD5Value() {
		// The digest covers the tag and the full JSON, so a change to any level, length, size or
		// field name gives a new value. It is built only while md5 is empty.
		if (StringUtils.isEmpty(md5)) {
			try {
				MessageDigest messageDigest = BIMD5Utils.getMessageDigest();
				messageDigest.update(getXMLTAG().getBytes());
				messageDigest.update(createJSON().toString().getBytes());
				md5 = BIMD5Utils.getMD5String(messageDigest.digest());
			} catch (Exception e) {
				md5 = StringUtils.EMPTY;
			}
		}
		return md5;
	}

	@Override
	public void readXML(XMLableReader reader) {
		// The attribute pass resets the level stores. Each floor child node that follows then adds
		// one level in document order, which matches the order writeXML emits.
		if (reader.isAttr()) {
			tableName = reader.getAttrAsString("tableName", StringUtils.EMPTY);
			md5 = reader.getAttrAsString("md5", StringUtils.EMPTY);
			idFieldName = reader.getAttrAsString("id_field_name", StringUtils.EMPTY);
			parentIdFieldName = reader.getAttrAsString("parentid_field_name", null);
			totalLength = reader.getAttrAsInt("field_length", 0);
			floorNames.clear();
			floorLengths.clear();
			fields.clear();
		} else if (reader.isChildNode() && ComparatorUtils.equals(reader.getTagName(), "floor")) {
			addFloor(reader.getAttrAsString("name", StringUtils.EMPTY), reader.getAttrAsInt("length", 0), reader.getAttrAsInt("size", 0));
		}
	}

	@Override
	public void writeXML(XMLPrintWriter writer) {
		writer.startTAG(getXMLTAG()).attr("tableName", tableName).attr("md5", md5).attr("id_field_name", idFieldName)
				.attr("parentid_field_name", parentIdFieldName).attr("field_length", totalLength);
		for (int f = 0; f < floorNames.size(); f++) {
			writer.startTAG("floor").attr("name", floorNames.get(f)).attr("length", floorLengths.get(f))
					.attr("size", fields.get(floorNames.get(f))).end();
		}
		writer.end();
	}
}
