/*
 * Holds one source column as read from database or data-set metadata, with a java.sql.Types code
 * that getBitype turns into the engine's field type through BIBaseUtils. The shorter constructors
 * mark the column as not a primary key. Its translation JSON carries the name, plus the display
 * text when one is set.
 */
package com.fr.bi.data.db;

import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;

import java.io.Serializable;

/**
 * A source column: name, display text, java.sql.Types type and size.
 */
public class BIColumn implements Serializable {
	private static final long serialVersionUID = -3290786164637532141L;

	private String columnName;
	private String text;
	private int type;
	private boolean primaryKey;
	/**
	 * Display size as the driver reports it; columns read through a data model get 255.
	 */
	private int column_size;

	public BIColumn() {
	}

	public BIColumn(String columnName, int type, int size) {
		this(columnName, null, type, false, size);
	}

	public BIColumn(String columnName, String text, int type, int size) {
		this(columnName, text, type, false, size);
	}

	public BIColumn(String columnName, String text, int type, boolean primaryKey, int size) {
		this.columnName = columnName;
		this.text = text;
		this.type = type;
		this.primaryKey = primaryKey;
		this.column_size = size;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getColumnSize() {
		return column_size;
	}

	public void setColumn_size(int column_size) {
		this.column_size = column_size;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	/**
	 * BI field type (0 number, 1 string, 3 date) of the SQL type.
	 */
	public int getBitype() {
		// A two-step mapping, for example Types.VARCHAR to STRING to 1, and Types.DATE to DATE to
		// 3.
		return BIBaseUtils.checkColumnTypeFromClass(BIBaseUtils.checkColumnClassTypeFromSQL(type));
	}

	public JSONObject asJson4TableTranslater() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("field_name", columnName);
		// A null text leaves field_name_text out, so the field is not counted as translated.
		if (text != null) {
			jo.put("field_name_text", text);
		}
		return jo;
	}
}
