/*
 * Answers get_my_templates with a JSON array of the current user's own BI reports, followed by
 * those shared to that user. Any report whose description equals isMining is left out. Each entry
 * is the report node's JSON plus its name and id.
 */
package com.fr.bi.web.action3;

import com.fr.base.FRContext;
import com.fr.bi.fs.BIReportNode;
import com.fr.bi.util.BIReportUtils;
import com.fr.fs.control.UserControl;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 获取个人所有的模板
 */
public class MyTemplatesAction extends BaseDesignAction {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {

        long superManagerID = UserControl.getInstance().getSuperManagerID();
        long currentUserID = ServiceUtils.getCurrentUserID(req);

        List<BIReportNode> reports = UserControl.getInstance().getBIReportNodes(currentUserID);
        List<BIReportNode> shared = UserControl.getInstance().getBIReportNodesShared2UserId(currentUserID);
        // Either lookup may return null; both are replaced by empty lists so the append and the
        // iteration below need no null check.
        if (shared == null) {
            shared = new ArrayList<>();
        }
        if (reports == null) {
            reports = new ArrayList<>();
        }
        reports.addAll(shared);
        Iterator<BIReportNode> it = reports.iterator();
        JSONArray ja = new JSONArray();

        while (it.hasNext()) {
            // A failure while building one node's JSON is logged as a warning and drops only that
            // node, so the rest of the list is still returned.
            try {
                BIReportNode rp = it.next();
                if (!ComparatorUtils.equals("isMining", rp.getDescription())) {
                    JSONObject jo = BIReportUtils.getBIReportNodeJSON(rp);
                    jo.put("name", rp.getReportName());
                    jo.put("id", rp.getId());
                    ja.put(jo);
                }
            } catch (Exception ex) {
                FRContext.getLogger().log(Level.WARNING, ex.getMessage(), ex);
            }

        }
        WebUtils.printAsJSON(res, ja);
    }

    @Override
    public String getCMD() {
        return "get_my_templates";
    }
}
