/*
 * Renders a table's Excel view with its fields marked. getHtmlFromExcel finds the table's stored
 * FieldExcelColumn and loads its field map, then builds the HTML through createTag. createTag
 * calls dealWithCell on each cell, which adds the field class and name. fieldMap is instance state
 * set during getHtmlFromExcel, so cells are marked only from that call on.
 */
package com.fr.bi.io;

import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.data.BITableConf;
import com.fr.bi.data.BITableKey;
import com.fr.bi.data.db.FieldExcelColumn;
import com.fr.json.JSONObject;
import com.fr.stable.ColumnRow;
import com.fr.stable.html.Tag;
import com.fr.web.core.SessionIDInfor;

import javax.servlet.http.HttpServletRequest;
import java.util.HashMap;
import java.util.Map;

/**
 * A table's Excel view with its fields marked on the cells they are placed on. Positions sent with
 * the table ("fieldPositions") replace the stored ones and wait for save_excel_view.
 */
public class BISettingFieldExcel extends BIExcelHtml {
	private JSONObject table;
	private Map<ColumnRow, String> fieldMap = new HashMap<ColumnRow, String>();

	public BISettingFieldExcel(JSONObject table) {
		this.table = table;
	}

	public Tag getHtmlFromExcel(HttpServletRequest req, SessionIDInfor sessionIDInfor) throws Exception {
		BITableConf conf = new BITableConf();
		conf.parseJSON(table);
		BITableKey key = conf.createKey();
		FieldExcelColumn column = BIConnectionManager.getInstance().getFieldExcelColumn(key);
		if (column == null) {
			// A table without an Excel view gets an empty zero-height box, in the same two-level
			// div shape that createTag returns.
			return new Tag("div").sub(new Tag("div").css("height", "0px"));
		}
		if (table.has("fieldPositions")) {
			FieldExcelColumn set = new FieldExcelColumn(column.getExcelName(), key);
			set.parseJSON(table);
			BIConnectionManager.getInstance().setLasetSettedExcel(set);
			column = set;
		}
		fieldMap = column.getFieldMap();
		return createTag(new BIImportExcelForTable(table).getFile());
	}

	@Override
	void dealWithCell(Tag cell, int column, int row) {
		// Looked up as column then row, the order createTag passes, so row 0 is the header row.
		String field = fieldMap.get(ColumnRow.valueOf(column, row));
		if (field != null) {
			cell.cls("bi-excel-field").attr("field_name", field);
		}
	}
}
