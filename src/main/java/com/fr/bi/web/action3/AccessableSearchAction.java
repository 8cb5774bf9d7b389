/*
 * Handles "get_accessable_search_result" by passing the design session and the keyword, package,
 * table and connection parameters to the business package manager. The JSON object it returns is
 * printed unchanged.
 */
package com.fr.bi.web.action3;

import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.json.JSONObject;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 按关键字搜索,结果以JSON返回.
 */
public class AccessableSearchAction extends BaseDesignAction {
    @Override
    public String getCMD() {
        return "get_accessable_search_result";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws Exception {
        SessionIDInfor sessionIDInfor = SessionDealWith.getSessionIDInfor(sessionIDInfo);
        // A null session fails instanceof too, so both a missing session and a non-design session
        // get an empty JSON object rather than an error.
        if (!(sessionIDInfor instanceof BIDesignSessionIDInfo)) {
            WebUtils.printAsJSON(res, new JSONObject());
            return;
        }
        BIDesignSessionIDInfo info = (BIDesignSessionIDInfo) sessionIDInfor;
        String keyword = WebUtils.getHTTPRequestParameter(req, "keyword");
        String packageName = WebUtils.getHTTPRequestParameter(req, "package_name");
        String connection_name = WebUtils.getHTTPRequestParameter(req, "connection_name");
        String tableName = WebUtils.getHTTPRequestParameter(req, "table_name");
        // The table name is passed before the connection name here, which is the reverse of the
        // order in which they are read.
        JSONObject jo = BIInterfaceAdapter.getBIBusiPackManager().search4keywordAsJson(info, keyword, packageName, tableName, connection_name);
        WebUtils.printAsJSON(res, jo);
    }

}
