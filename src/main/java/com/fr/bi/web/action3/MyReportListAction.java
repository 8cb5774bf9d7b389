/*
 * Lists the current user's BI reports, ordered by BIBaseUtils.sortByModifyTime, as a JSON array of
 * each node's config. When a callback parameter is given, the array is wrapped as a JSONP call.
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

public class MyReportListAction extends BaseDesignAction {

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws Exception {
        String callback = WebUtils.getHTTPRequestParameter(req, "callback");
        long currentPrivilegeID = ServiceUtils.getCurrentUserID(req);
        List<BIReportNode> list = UserControl.getInstance().getBIReportNodes(currentPrivilegeID);
        // A null result becomes an empty list, so the response is then "[]".
        if (list == null) {
            list = new ArrayList<BIReportNode>();
        }
        BIBaseUtils.sortByModifyTime(list);
        JSONArray ja = new JSONArray();
        for (BIReportNode node : list) {
            ja.put(node.createJSONConfig());
        }
        // only plain function names are accepted as JSONP callback
        if (callback != null && callback.matches("[\\w.$]+")) {
            // Backslashes are doubled before quotes are escaped: it's becomes it\'s. Swapping the
            // two steps would turn that into it\\'s and end the string literal early.
            WebUtils.printAsString(res, callback + "('" + ja.toString().replace("\\", "\\\\").replace("'", "\\'") + "')");
        } else{
            WebUtils.printAsString(res, ja.toString());
        }
    }

    @Override
    public String getCMD() {
        return "get_my_report_list";
    }
}
