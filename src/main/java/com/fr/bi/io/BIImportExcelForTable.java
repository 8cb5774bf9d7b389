package com.fr.bi.io;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.data.BITableConf;
import com.fr.bi.data.BITableKey;
import com.fr.bi.data.db.FieldExcelColumn;
import com.fr.json.JSONObject;

import java.io.File;

/**
 * The Excel file shown as a table's view. It lives in resources/excelview/<table>/ under the env,
 * and the connection manager keeps its name for the table.
 */
public class BIImportExcelForTable {
	private BITableKey key;
	private String fileName;

	/**
	 * The table's current Excel file; without one the file does not exist.
	 */
	public BIImportExcelForTable(JSONObject table) throws Exception {
		this.key = createKey(table);
		FieldExcelColumn column = BIConnectionManager.getInstance().getFieldExcelColumn(key);
		this.fileName = column == null ? null : column.getExcelName();
	}

	public BIImportExcelForTable(String fileName, JSONObject table) throws Exception {
		this.key = createKey(table);
		this.fileName = fileName;
	}

	private static BITableKey createKey(JSONObject table) throws Exception {
		BITableConf conf = new BITableConf();
		conf.parseJSON(table);
		return conf.createKey();
	}

	public File getFile() {
		File folder = new File(FRContext.getCurrentEnv().getPath(), "resources" + File.separator + "excelview" + File.separator
				+ Integer.toHexString(key.hashCode()));
		folder.mkdirs();
		return new File(folder, fileName == null ? "" : fileName);
	}

	/**
	 * The uploaded file becomes the table's view, with no field placed yet.
	 */
	public void pushTableExcelToConnection() throws Exception {
		BIConnectionManager.getInstance().pushTableExcel(key, new FieldExcelColumn(fileName, key));
		FRContext.getCurrentEnv().writeResource(BIConnectionManager.getInstance());
	}

	public void deleteTableExcel() throws Exception {
		BIConnectionManager.getInstance().removeTableExcel(key);
		FRContext.getCurrentEnv().writeResource(BIConnectionManager.getInstance());
	}
}
