/*
 * Looks up tables in business packages by keyword and prints the manager's JSON result unchanged.
 */
package com.fr.bi.web.action2;

import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 在业务包中按关键字查找表
 */
public class SearchTablesAction extends AbstractCMDAction {
    @Override
    public String getCMD() {
        return "search_tables_in_packages";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // All four parameters go through as the request gives them, so any narrowing by package,
        // type or connection is left to search4keywordAsJsonByConnection.
        WebUtils.printAsJSON(res, BIInterfaceAdapter.getBIBusiPackManager().search4keywordAsJsonByConnection(
                WebUtils.getHTTPRequestParameter(req, "keyword"),
                WebUtils.getHTTPRequestParameter(req, "package_name"),
                WebUtils.getHTTPRequestParameter(req, "type"),
                WebUtils.getHTTPRequestParameter(req, "connection_name")));
    }
}
