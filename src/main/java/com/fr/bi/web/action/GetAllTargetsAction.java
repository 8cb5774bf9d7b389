/*
 * Handles get_all_targets for a design session by returning the session's table JSON with fields
 * for the package named by package_name. It gives an empty array when the name is absent or not
 * available for design, and ERROR_SESSION_TIMEOUT for a missing or non-design session.
 */
package com.fr.bi.web.action;

import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.json.JSONArray;
import com.fr.web.core.ActionCMD;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetAllTargetsAction implements ActionCMD {
    public GetAllTargetsAction() {
    }

    @Override
    public String getCMD() {
        return "get_all_targets";
    }

    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        SessionIDInfor info = SessionDealWith.getSessionIDInfor(sessionID);
        if (info != null && info instanceof BIDesignSessionIDInfo) {
            BIDesignSessionIDInfo sInfo = (BIDesignSessionIDInfo) info;
            String packName = WebUtils.getHTTPRequestParameter(req, "package_name");
            JSONArray jArray = new JSONArray();
            // The null check keeps a request without package_name from reaching the availability
            // test.
            if (packName != null && sInfo.isPackAvailableForDesign(packName)) {
                jArray = sInfo.asTableJSONWithFields(packName);
            }

            WebUtils.printAsJSON(res, jArray);
        } else {
            WebUtils.printAsString(res, "ERROR_SESSION_TIMEOUT");
        }
    }
}
