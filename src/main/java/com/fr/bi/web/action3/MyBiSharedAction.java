/*
 * Handles "my_bi_shared" by fetching the report nodes shared with the current user, sorting them,
 * and converting each to its JSON config. A mobile request gets the raw JSON array, and any other
 * request gets the bi_shared.html template filled with that array.
 */
package com.fr.bi.web.action3;

import com.fr.bi.fs.BIReportNode;
import com.fr.fs.control.UserControl;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.stable.CodeUtils;
import com.fr.web.utils.WebUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 显示分享给当前用户的BI报表,按修改时间倒序
 */
public class MyBiSharedAction extends BaseDesignAction {

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws Exception {
        // Any value of isMobile, even an empty one, selects the JSON reply; only an absent
        // parameter gives HTML.
        String isMobile = WebUtils.getHTTPRequestParameter(req, "isMobile");

        long currentUserId = ServiceUtils.getCurrentUserID(req);
        List<BIReportNode> allNodes = UserControl.getInstance().getBIReportNodesShared2UserId(currentUserId);
        // The list is sorted in place.
        sortByModifyTime(allNodes);
        JSONArray nodes = new JSONArray();
        for (BIReportNode n : allNodes) {
            nodes.put(n.createJSONConfig());
        }

        if (isMobile != null) {
            WebUtils.printAsJSON(res, nodes);
            return;
        }

        Map<String, String> map = new HashMap<String, String>();
        // The array text is JavaScript-escaped before it fills the "bilist" placeholder.
        map.put("bilist", CodeUtils.javascriptEncode(nodes.toString()));
        WebUtils.writeOutTemplate("/com/fr/bi/web/html/bi_shared" + ".html", res, map);
    }

    @Override
    public String getCMD() {
        return "my_bi_shared";
    }

    /**
     * Negating ComparatorUtils.compare puts the newest first; for times 100 and 200 the comparator
     * returns a positive value for (100, 200), so 200 sorts ahead. Non-BIReportNode pairs compare
     * equal, and Collections.sort is stable, so equal times keep the order in which they were
     * fetched.
     */
    private void sortByModifyTime(List<BIReportNode> reports) {
        Collections.sort(reports, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                if (o1 instanceof BIReportNode && o2 instanceof BIReportNode) {
                    return 0 - ComparatorUtils.compare(((BIReportNode) o1).getLastModifyTime(),
                            ((BIReportNode) o2).getLastModifyTime());
                }
                return 0;
            }
        });
    }
}
