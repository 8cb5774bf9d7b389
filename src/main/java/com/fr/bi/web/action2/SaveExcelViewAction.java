/*
 * Handles "save_excel_view" by calling saveExcelView on the BIConnectionManager singleton, then
 * writing that same manager to the current environment as a resource; no response body is written.
 */
package com.fr.bi.web.action2;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIConnectionManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SaveExcelViewAction extends AbstractCMDAction{
	@Override
	protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
		BIConnectionManager.getInstance().saveExcelView();
		FRContext.getCurrentEnv().writeResource(BIConnectionManager.getInstance());
	}

	@Override
	public String getCMD() {
		return "save_excel_view";
	}
}
