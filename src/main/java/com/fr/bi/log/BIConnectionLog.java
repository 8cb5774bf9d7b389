/*
 * Base for connection log entries, each tied to one ColumnFieldKey that names a database field and
 * the table relations leading to it. The key round-trips through XML as flat attributes plus an
 * encoded JSON array of relations. It is exported to JSON with table and field names translated
 * through CubeEngineUtils.getTableTranslater2. Subclasses add their own fields after calling super
 * and supply getTime, while isRunning defaults to false.
 */
package com.fr.bi.log;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.aconfig.BITableTranslater;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BITableField;
import com.fr.json.JSONArray;
import com.fr.json.JSONCreator;
import com.fr.json.JSONObject;
import com.fr.stable.CodeUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

public abstract class BIConnectionLog implements XMLable, JSONCreator {
	private static final long serialVersionUID = -2070752465678168368L;
	/**
	 * Null until set by the constructor, the setter or a successful readXML; while null, writeXML
	 * writes nothing and createJSON returns an empty object.
	 */
	private ColumnFieldKey ck;

	public BIConnectionLog() {

	}

	public BIConnectionLog(ColumnFieldKey ck) {
		this.setColumnFieldKey(ck);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public ColumnFieldKey getColumnFieldKey() {
		return ck;
	}

	public void setColumnFieldKey(ColumnFieldKey ck) {
		this.ck = ck;
	}

	public void readXML(XMLableReader reader) {
		String connection_name = reader.getAttrAsString("connection_name", "");
		// Schema and database link default to null when absent, while the other names default to
		// an empty string.
		String schema_name = reader.getAttrAsString("schema_name", null);
		String table_name = reader.getAttrAsString("table_name", "");
		String field_name = reader.getAttrAsString("field_name", "");
		String dblink=reader.getAttrAsString("dbLink", null);
		String showName=reader.getAttrAsString("showName", "");
		try {
			// The relation attribute holds a passwordEncode'd JSON array, as writeXML produces,
			// and each element is parsed into its own BITableRelation.
			JSONArray ja = new JSONArray(CodeUtils.passwordDecode(reader.getAttrAsString("relation", "[]")));
			BITableRelation[] relations = new BITableRelation[ja.length()];
			for (int j = 0; j < ja.length(); j++) {
				relations[j] = new BITableRelation();
				relations[j].parseJSON(ja.getJSONObject(j));
			}
			// The key is replaced only after every relation parses, so any exception leaves ck as
			// it was before the call.
			ck=new ColumnFieldKey(new BITableField(connection_name,schema_name,table_name,showName,dblink,field_name),relations);
		} catch (Exception e) {
		}
	}

	@Override
	public void writeXML(XMLPrintWriter writer) {
		if (ck != null) {
			writer.attr("connection_name", ck.getDbName());
			writer.attr("schema_name", ck.getSchema());
			writer.attr("table_name", ck.getTableName());
			writer.attr("field_name", ck.getFieldName());
			writer.attr("dbLink", ck.getDBLink());
			writer.attr("showName", ck.getShowName());
			BITableRelation[] relations = ck.getRelations();
			JSONArray ja = new JSONArray();
			for (int j = 0; j < relations.length; j++) {
				try {
					BITableField primary = relations[j]
							.getPrimaryKey();
					BITableField foreign = relations[j]
							.getForeignKey();
					// Both ends of each relation need a translator for BITableRelation.createJSON,
					// and a relation whose lookup or conversion throws is left out of the array.
					BITableTranslater p = CubeEngineUtils
							.getTableTranslater2(primary.getDbName(),
									primary.getSchema(),
									primary.getTableName());
					BITableTranslater f = CubeEngineUtils
							.getTableTranslater2(foreign.getDbName(),
									foreign.getSchema(), foreign.getTableName());
					ja.put(relations[j].createJSON(p, f));
				} catch (Exception e) {
				}
			}
			writer.attr("relation", CodeUtils.passwordEncode(ja.toString()));
		}
	}

	@Override
	public JSONObject createJSON() throws Exception {
		JSONObject jo = new JSONObject();
		if (ck != null) {
			// One translator for the key's own table supplies both the displayed field name and
			// the displayed table name.
			BITableTranslater translater = CubeEngineUtils
					.getTableTranslater2(ck.getDbName(),
							ck.getSchema(), ck.getTableName());
			jo.put("field_name_text",
					translater.translateFieldName(ck
							.getFieldName()));

			jo.put("connection_name", ck.getDbName())
					.put("schema_name", ck.getSchema())
					.put("table_name", ck.getShowName())
					.put("md5_table_name", ck.getTableName())
					.put("field_name", ck.getFieldName())
					.put("table_name_text",
							translater.translateTableName(
									ck.getSchema(),
									ck.getTableName()));
			BITableRelation[] relations = ck.getRelations();
			JSONArray ja = new JSONArray();
			// Unlike writeXML, a failing relation here ends the whole call with its exception.
			for (int j = 0; j < relations.length; j++) {
				BITableField primary = relations[j]
						.getPrimaryKey();
				BITableField foreign = relations[j]
						.getForeignKey();
				BITableTranslater p = CubeEngineUtils
						.getTableTranslater2(primary.getDbName(),
								primary.getSchema(),
								primary.getTableName());
				BITableTranslater f = CubeEngineUtils
						.getTableTranslater2(foreign.getDbName(),
								foreign.getSchema(), foreign.getTableName());
				ja.put(relations[j].createJSON(p, f));
			}
			jo.put("relation", ja);
		}
		return jo;
	}

	abstract public long getTime();

	public boolean isRunning() {
		return false;
	}

}
