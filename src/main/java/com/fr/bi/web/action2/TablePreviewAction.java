/*
 * Answers "preview_server_link_name" with a web preview of a server table data. It finds the
 * database table data registered under the "name" parameter, renders up to previewRow rows as a
 * flexgrid JSON object, and writes that object straight to the response. If rendering fails, the
 * error is logged and a JSON error grid that includes the exception message is written instead.
 */
package com.fr.bi.web.action2;

import com.fr.base.FRContext;
import com.fr.data.impl.DBTableData;
import com.fr.file.DatasourceManager;
import com.fr.json.JSONObject;
import com.fr.report.core.ReportUtils;
import com.fr.web.utils.WebUtils;

import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TablePreviewAction extends AbstractCMDAction {
	/**
	 * This is the row limit passed to the preview renderer, which caps each preview at 100 rows.
	 */
	public static final int previewRow = 100;
	@Override
	protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String srcName = WebUtils.getHTTPRequestParameter(req, "name");
		DBTableData td = findTableData(srcName);
		PrintWriter writer = WebUtils.createPrintWriter(res);
		try {
			writer.write(ReportUtils.tableDataToFlexgridObject4WebPreview(td, previewRow).toString());
		} catch (Exception e) {
			writer.write(new JSONObject().put("colModel", ReportUtils.getFlexgridPreviewErrorTitle())
					.put("content", "<table><tr><td>can't find tabledata:" + e.getMessage() + "<td></tr></table>").toString());
			FRContext.getLogger().error(e.getMessage(), e);
		}
		// Flush and close run after both branches, so either the success payload or the error
		// payload is sent.
		writer.flush();
		writer.close();
		
	}

	private DBTableData findTableData(final String srcName) {
		DatasourceManager manger = DatasourceManager.getInstance();
		@SuppressWarnings("unchecked")
		Iterator<String> it = manger.getTableDataNameIterator();
		// This starts as an empty DBTableData, so a name that is not registered, or that belongs
		// to a table data of another type, still returns an object instead of null.
		DBTableData td = new DBTableData();
		// The loop keeps scanning after a match instead of breaking, so it walks every registered
		// name.
		for (Iterator<String> iterator = it; iterator.hasNext();) {
			String name = iterator.next();
			if (srcName.equals(name)) {
				if (manger.getTableData(name) instanceof DBTableData) {
					td = (DBTableData) manger.getTableData(name);
				}
			}
		}
		return td;
	}

	@Override
	public String getCMD() {
		return "preview_server_link_name";
	}

}
