/*
 * Sends the current user's root node tree together with a flat list of the templates found under
 * it, as one JSON object with the keys nodes and reports.
 */
package com.fr.bi.web.actions2;

import com.fr.bi.web.fs.BIFSHelper;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetRootNodesAction extends ActionNoSessionCMD {
    @Override
    public String getCMD() {
        return "get_root_nodes";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        long userId = ServiceUtils.getCurrentUserID(req);
        PrintWriter printWriter = WebUtils.createPrintWriter(res);
        // BIFSHelper.findAllTemplates fills reports in place for each visited node that has a
        // ChildNodes array; nodes without one add nothing.
        JSONArray nodes = BIFSHelper.createRootNodesInfor(userId);
        JSONArray reports = new JSONArray();
        for (int i = 0; i < nodes.length() - 1; i++) {
            JSONObject nodeInfor = nodes.getJSONObject(i);
            if (nodeInfor.has("ChildNodes")) {
                JSONArray childNodes = nodeInfor.getJSONArray("ChildNodes");
                BIFSHelper.findAllTemplates(childNodes, reports);
            }
        }
        // The object wraps the same nodes array that was searched, so the client receives both the
        // tree and the flattened reports.
        JSONObject result = new JSONObject();
        result.put("nodes", nodes);
        result.put("reports", reports);
        printWriter.print(result);
        printWriter.flush();
        printWriter.close();
    }
}
