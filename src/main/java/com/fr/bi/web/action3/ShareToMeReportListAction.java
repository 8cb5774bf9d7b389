/*
 * Returns the report nodes shared with the current user, sorted by modification time, as a JSON
 * array for the get_share_2_me_report_list command, optionally wrapped in a JSONP callback.
 */
package com.fr.bi.web.action3;

import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.fs.BIReportNode;
import com.fr.fs.control.UserControl;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.json.JSONArray;
import com.fr.web.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 分享给我的模板列表
 */
public class ShareToMeReportListAction extends BaseDesignAction {
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        String callback = WebUtils.getHTTPRequestParameter(req, "callback");

        long userId = ServiceUtils.getCurrentUserID(req);
        List list = UserControl.getInstance().getBIReportNodesShared2UserId(userId);
        // A null list from UserControl is treated as no shared reports and produces an empty
        // array.
        if (list == null) {
            list = new ArrayList();
        }
        BIBaseUtils.sortByModifyTime(list);
        JSONArray ja = new JSONArray();
        for (Object obj : list) {
            ja.put(((BIReportNode) obj).createJSONConfig());
        }
        // only plain JavaScript identifiers are accepted as JSONP callback
        if (callback != null && callback.matches("[A-Za-z_$][\\w$.]*")) {
            // The array is embedded as a single-quoted string, so backslashes are doubled before
            // quotes are escaped. Reversing that order would double the backslash added in front
            // of each quote.
            WebUtils.printAsString(res, callback + "('" + ja.toString().replace("\\", "\\\\").replace("'", "\\'") + "')");
        } else {
            WebUtils.printAsString(res, ja.toString());
        }
    }

    public String getCMD() {
        return "get_share_2_me_report_list";
    }

}
