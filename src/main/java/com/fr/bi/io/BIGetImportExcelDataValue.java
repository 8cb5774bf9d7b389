package com.fr.bi.io;

import com.fr.bi.data.db.BIExcelDataModel;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.stable.html.Tag;
import com.fr.web.core.SessionIDInfor;

import javax.servlet.http.HttpServletRequest;
import java.io.File;

/**
 * Preview of an uploaded Excel file and the fields it offers: the names of its first row and the
 * types of its cells (0 number, 1 text, 3 date).
 */
public class BIGetImportExcelDataValue extends BIExcelHtml {
	private String fullFilePath;

	public BIGetImportExcelDataValue(String fullFilePath) {
		this.fullFilePath = fullFilePath;
	}

	public Tag getHtmlFromExcel(HttpServletRequest req, SessionIDInfor sessionIDInfor) {
		return createTag(new File(fullFilePath));
	}

	public JSONArray getDefaultFieldNameType() throws Exception {
		BIExcelDataModel model = new BIExcelDataModel(fullFilePath);
		JSONArray fields = new JSONArray();
		for (int i = 0; i < model.getColumnCount(); i++) {
			fields.put(new JSONObject().put("field_name", model.getColumnName(i)).put("field_type", model.getColumnType(i)));
		}
		return fields;
	}
}
