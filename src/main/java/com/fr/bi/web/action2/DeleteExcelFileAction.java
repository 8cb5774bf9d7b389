/*
 * Handles the "delete_excel_file" command by rebuilding the import helper from the "table" JSON
 * parameter, deleting the Excel file it points to when that file exists, and then dropping the
 * table's Excel record.
 */
package com.fr.bi.web.action2;

import com.fr.bi.io.BIImportExcelForTable;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeleteExcelFileAction extends AbstractCMDAction {
	@Override
	protected void actionCMDPrivilegePassed(HttpServletRequest req,
			HttpServletResponse res) throws Exception {
    	String tableStr = WebUtils.getHTTPRequestParameter(req, "table");
		JSONObject jsonTable = new JSONObject(tableStr);
		BIImportExcelForTable importExcel = new BIImportExcelForTable(jsonTable);
		File file = importExcel.getFile();
		if(file.exists()){
			file.delete();
		}
		// This runs whether or not a file was found, so the record is cleared even when the file
		// is already gone.
		importExcel.deleteTableExcel();
	}
    
    @Override
    public String getCMD() {
		return "delete_excel_file";
	}

}
