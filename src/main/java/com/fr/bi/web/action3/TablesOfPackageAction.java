/*
 * Returns the tables of one business package available to the caller's design session as a JSON
 * object, for the get_accessable_tables_of_one_package command. The business-package manager looks
 * up the package for that session by the package_name parameter.
 */
package com.fr.bi.web.action3;

import com.fr.bi.aconfig.BIBusiPack;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.json.JSONObject;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 分析用户主题下的表
 */
public class TablesOfPackageAction extends BaseDesignAction {

    @Override
    public String getCMD() {
        return "get_accessable_tables_of_one_package";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        SessionIDInfor se = SessionDealWith.getSessionIDInfor(sessionID);
        if (!(se instanceof BIDesignSessionIDInfo)) {
            WebUtils.printAsJSON(res, new JSONObject());
            return;
        }
        BIDesignSessionIDInfo user = (BIDesignSessionIDInfo) se;
        String packageName = WebUtils.getHTTPRequestParameter(req, "package_name");
        BIBusiPack pack = BIInterfaceAdapter.getBIBusiPackManager().getAnalysisUsePackByName(user, packageName);
        // An unknown package name, like a missing session, yields an empty JSON object instead of
        // an error.
        if (pack == null) {
            WebUtils.printAsJSON(res, new JSONObject());
            return;
        }
        JSONObject record = pack.asJsonWithTablesNamesDezi();
        WebUtils.printAsJSON(res, record);
    }
}
