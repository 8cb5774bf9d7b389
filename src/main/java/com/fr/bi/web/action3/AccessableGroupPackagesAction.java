/*
 * Answers the get_accessable_group_packages command by writing, as JSON, the business packages
 * with their group counts for the caller's design session.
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

public class AccessableGroupPackagesAction extends BaseDesignAction {
    @Override
    public String getCMD() {
        return "get_accessable_group_packages";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        SessionIDInfor session = SessionDealWith.getSessionIDInfor(sessionID);
        // A missing session, or one that is not a design session, fails the instanceof test, so
        // the client gets an empty JSON array instead of an error.
        if (!(session instanceof BIDesignSessionIDInfo)) {
            WebUtils.printAsJSON(res, new JSONArray());
            return;
        }
        BIDesignSessionIDInfo info = (BIDesignSessionIDInfo) session;
        WebUtils.printAsJSON(res, BIInterfaceAdapter.getBIBusiPackManager().asJsonWithPackageGroupCount(info));
    }
}
