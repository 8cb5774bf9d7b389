/*
 * Answers the get_accessable_packages command with a JSON array of the caller's design-session
 * packages, built by the business-package manager together with package counts.
 */
package com.fr.bi.web.action3;

import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.json.JSONArray;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 分析用户的主题数目
 */
public class AccessiblePackagesAction extends BaseDesignAction {

    @Override
    public String getCMD() {
        return "get_accessable_packages";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        SessionIDInfor se = SessionDealWith.getSessionIDInfor(sessionID);
        // instanceof is false for null, so an unknown session ID also lands in this branch and
        // gets an empty array instead of an error.
        if (!(se instanceof BIDesignSessionIDInfo)) {
            WebUtils.printAsJSON(res, new JSONArray());
            return;
        }
        BIDesignSessionIDInfo user = (BIDesignSessionIDInfo) se;
        JSONArray ja = BIInterfaceAdapter.getBIBusiPackManager().asJsonWithPackageCount(user);
        WebUtils.printAsJSON(res, ja);
    }
}
