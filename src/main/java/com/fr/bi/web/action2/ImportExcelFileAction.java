/*
 * Handles the "import_excel_file" command. It looks up an uploaded attachment by the "id"
 * parameter, writes its bytes to the file chosen by an import helper built from the "table" JSON,
 * and then pushes the imported table into the connection. The request does nothing when the id
 * contains a dot, when no attachment is found, or when the file name does not end in .xls or
 * .xlsx.
 */
package com.fr.bi.web.action2;

import com.fr.bi.io.BIImportExcelForTable;
import com.fr.cache.Attachment;
import com.fr.cache.AttachmentSource;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import java.io.File;
import java.io.FileOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImportExcelFileAction extends AbstractCMDAction {
	@Override
	protected void actionCMDPrivilegePassed(HttpServletRequest req,
			HttpServletResponse res) throws Exception {
    	String idStr = WebUtils.getHTTPRequestParameter(req, "id");
    	String tableStr = WebUtils.getHTTPRequestParameter(req, "table");
    	JSONObject jsonTable = new JSONObject(tableStr);
    	
        // An id with a dot splits into several parts: "abc.xls" gives two parts and is ignored,
        // while a plain "abc" gives one part and is looked up.
        String[] splits = idStr.split("\\.");
        if(splits.length == 1){
            Attachment attach = AttachmentSource.getAttachment(idStr);
            if(attach != null){
                byte[] data = attach.getBytes();
                String fileName = attach.getFilename().trim();
                // Lowercasing makes the extension check case-insensitive, so "Data.XLSX" passes;
                // the helper also receives this lowercased name.
                fileName = fileName.toLowerCase();
                if(fileName.endsWith(".xls") || fileName.endsWith(".xlsx")){
					BIImportExcelForTable importExcel = new BIImportExcelForTable(fileName, jsonTable);
					File file = importExcel.getFile();
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					fileOutputStream.write(data);
					fileOutputStream.flush();
					fileOutputStream.close();
					// The push happens only after the stream is closed, so the file is fully
					// written first.
					importExcel.pushTableExcelToConnection();

				}
            }
        }
	}
    
    @Override
    public String getCMD() {
		return "import_excel_file";
	}

}
