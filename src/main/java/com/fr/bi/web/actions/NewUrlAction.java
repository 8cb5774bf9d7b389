/*
 * Handles the get_new_url command, which runs without a session. It reads old_id and createby,
 * asks BIConnectionManager for the matching new ids for the current user and prints the report
 * configs for those ids as a JSON array. When either parameter is missing it prints a plain
 * warning text instead.
 */
package com.fr.bi.web.actions;

import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.fs.FSConfig;
import com.fr.fs.control.UserControl;
import com.fr.fs.control.systemmanager.SystemManagerFavoriteAndADHOC;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.json.JSONArray;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NewUrlAction extends ActionNoSessionCMD {
    @Override
    public String getCMD() {
        return "get_new_url";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String oldId = WebUtils.getHTTPRequestParameter(req, "old_id");
        String createBy = WebUtils.getHTTPRequestParameter(req, "createby");
        long userId = ServiceUtils.getCurrentUserID(req);
        if(oldId != null && createBy != null){
            // Both parameters are parsed with Long.valueOf, so a non-numeric value throws
            // NumberFormatException out of the action.
            Set<Long> ids = BIConnectionManager.getInstance().getNewID(userId, Long.valueOf(createBy).longValue(), Long.valueOf(oldId).longValue());
            JSONArray ja = collectReportConfigs(oldId, createBy, ids, userId);
            WebUtils.printAsJSON(res, ja);
        } else {
            WebUtils.printAsString(res, "warning parameter named old_id & createby is needed!");
        }
    }

    /**
     * The super manager's reports are looked up among the system nodes; everyone else's go through
     * the BI report DAO. An id whose lookup throws is printed as a not-found message and skipped,
     * so the array can hold fewer entries than there are ids. Null or empty ids give an empty
     * array.
     */
    private JSONArray collectReportConfigs(String oldId, String createBy, Set<Long> ids, long userId) {
        JSONArray ja = new JSONArray();
        if(ids != null && !ids.isEmpty()){
            if(userId == UserControl.getInstance().getSuperManagerID()) {
                for(Long l : ids){
                    try {
                        ja.put(SystemManagerFavoriteAndADHOC.getInstance().findSysBIReportNodeById(l.longValue()).createJSONConfig());
                    } catch (Exception e) {
                        System.out.println("找不到模板！");
                    }
                }
            } else {
                for(Long l : ids){
                    try {
                        ja.put(FSConfig.getInstance().getControl().getBIReportDAO().findByID(l.longValue()).createJSONConfig());
                    } catch (Exception e) {
                        System.out.println("找不到模板！");
                    }
                }
            }
        }
        return ja;
    }

}
