/*
 * Handles "remove_etl_table" by passing the "name" parameter to the data source manager's
 * removeETLTable. It writes nothing to the response and saves no resource itself.
 */
package com.fr.bi.web.action2;

import com.fr.bi.aconfig.BIDataSourceManager;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 移除ETL表
 * 
 */
public class RemoveEtlTableAction extends AbstractCMDAction {


    @Override
    public String getCMD() {
        return "remove_etl_table";
    }

	@Override
	protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String name = WebUtils.getHTTPRequestParameter(req, "name");
        BIDataSourceManager.getInstance().removeETLTable(name);
	}


}
