/*
 * Handles remove_excel_file by rebuilding the Excel-backed table from the JSON passed in the table
 * parameter, deleting its file from disk and then calling deleteTableExcel on it.
 */
package com.fr.bi.web.action2;

import com.fr.bi.io.BIImportExcelForTable;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RemoveExcelFileAction extends AbstractCMDAction {

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String tableString = WebUtils.getHTTPRequestParameter(req, "table");
        JSONObject table = new JSONObject(tableString);
        BIImportExcelForTable excelTable = new BIImportExcelForTable(table);
        File file = excelTable.getFile();
        // Deletion is tried only when the file exists, and its result is not checked.
        // deleteTableExcel runs either way, and nothing is written to the response.
        if (file.exists()) {
            file.delete();
        }
        excelTable.deleteTableExcel();
    }

    @Override
    public String getCMD() {
        return "remove_excel_file";
    }
}
