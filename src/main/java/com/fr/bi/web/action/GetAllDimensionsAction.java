/*
 * Handles get_all_dimensions for a design session. It turns the targets parameter into the set of
 * keys of its dimension targets. It then returns the named business package as JSON with all table
 * parent tables, passing that key set along. A package the session may not design with, or a name
 * no pack has, gives an empty JSON array. A missing or non-design session gives
 * ERROR_SESSION_TIMEOUT.
 */
package com.fr.bi.web.action;

import com.fr.bi.aconfig.BIBusiPack;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.report.data.target.BIDimensionTarget;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.web.core.ActionCMD;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.utils.WebUtils;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetAllDimensionsAction implements ActionCMD {
    public GetAllDimensionsAction() {
    }

    @Override
    public String getCMD() {
        return "get_all_dimensions";
    }

    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        SessionIDInfor info = SessionDealWith.getSessionIDInfor(sessionID);
        // The instanceof test rejects sessions of other kinds as well as missing ones, and both
        // get the timeout text.
        if (info != null && info instanceof BIDesignSessionIDInfo) {
            BIDesignSessionIDInfo sInfo = (BIDesignSessionIDInfo) info;
            String packName = WebUtils.getHTTPRequestParameter(req, "package_name");
            String targets = WebUtils.getHTTPRequestParameter(req, "targets");
            JSONArray targetJo = new JSONArray(targets);
            int len = targetJo.length();

            // keys of the dimension targets among the requested targets
            Set targetField = new HashSet();
            for (int i = 0; i < len; ++i) {
                // Each element is parsed with an empty second argument and the session's user id;
                // non-dimension targets are dropped, so a targets array with no dimensions leaves
                // the set empty.
                BISumaryTarget ta = BISumaryTarget.parseTarget(targetJo.getJSONObject(i), "", sInfo.getUserId());
                if (ta instanceof BIDimensionTarget) {
                    targetField.add(ta.createSumaryKey().createKey());
                }
            }

            JSONArray dimensionJarray = new JSONArray();
            if (sInfo.isPackAvailableForDesign(packName)) {
                BIBusiPack[] packs = BIInterfaceAdapter.getBIBusiPackManager().getAllAnalysisUseBIPack();
                // There is no break, so if several packs share the name, the JSON of the last one
                // is kept.
                for (BIBusiPack pack : packs) {
                    if (ComparatorUtils.equals(pack.getName(), packName)) {
                        dimensionJarray = pack.asJSONWithAllTableParentTables(targetField);
                    }
                }
            }

            WebUtils.printAsJSON(res, dimensionJarray);
        } else {
            WebUtils.printAsString(res, "ERROR_SESSION_TIMEOUT");
        }
    }
}
