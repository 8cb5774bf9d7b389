/*
 * Handles get_all_fields for a design session by finding the business package named by
 * package_name among the analysis packs and returning it as JSON with all its fields. An
 * unavailable or unknown package gives an empty array, and a missing or non-design session gives
 * ERROR_SESSION_TIMEOUT.
 */
package com.fr.bi.web.action;

import com.fr.bi.aconfig.BIBusiPack;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.web.core.ActionCMD;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetAllFieldsAction implements ActionCMD {
    public GetAllFieldsAction() {
    }

    @Override
    public String getCMD() {
        return "get_all_fields";
    }

    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        SessionIDInfor info = SessionDealWith.getSessionIDInfor(sessionID);
        if (info != null && info instanceof BIDesignSessionIDInfo) {
            BIDesignSessionIDInfo sInfo = (BIDesignSessionIDInfo) info;
            String packName = WebUtils.getHTTPRequestParameter(req, "package_name");
            JSONArray dimensionJarray = new JSONArray();
            // Permission is checked on the session before the pack list is read, so a denied name
            // never reaches the pack manager.
            if (sInfo.isPackAvailableForDesign(packName)) {
                BIBusiPack[] packs = BIInterfaceAdapter.getBIBusiPackManager().getAllAnalysisUseBIPack();
                // The loop has no break, so the last pack with a matching name wins.
                for (BIBusiPack pack : packs) {
                    if (ComparatorUtils.equals(pack.getName(), packName)) {
                        dimensionJarray = pack.asJSONWithAllFields();
                    }
                }
            }

            WebUtils.printAsJSON(res, dimensionJarray);
        } else {
            WebUtils.printAsString(res, "ERROR_SESSION_TIMEOUT");
        }
    }
}
