/*
 * Dissolves a folder for report managers. Each child listed in the children JSON is recreated
 * under rootId, and its node image is moved to the new id. The folder itself is then deleted, and
 * the response is the JSON array of the created nodes, in input order.
 */
package com.fr.bi.web.actions2;

import com.fr.bi.web.fs.FBIConfig;
import com.fr.fs.control.EntryControl;
import com.fr.fs.control.ModuleControl;
import com.fr.fs.control.UserControl;
import com.fr.fs.web.NoPrivilegeException;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.platform.entry.Entry;
import com.fr.web.utils.WebUtils;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RemoveLabelAction extends ActionNoSessionCMD {
    @Override
    public String getCMD() {
        return "remove_label";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        long currentUserId = ServiceUtils.getCurrentUserID(req);
        if (!ModuleControl.getInstance().hasReportManagerModulePrivilege(currentUserId)) {
            throw new NoPrivilegeException();
        }
        String children = WebUtils.getHTTPRequestParameter(req, "children");
        JSONArray nodes = new JSONArray(children);
        long rootId = Long.valueOf(WebUtils.getHTTPRequestParameter(req, "rootId"));
        JSONArray result = new JSONArray();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject nodeNeedRemove = nodes.getJSONObject(i);
            int type = nodeNeedRemove.getInt("type");
            String id = nodeNeedRemove.getString("id");
            // id.substring(1) drops the first character before the entry number is parsed.
            // changeNodeImageId below is given the whole id parsed as a long.
            Entry entry = EntryControl.getInstance().getEntry(type, Long.valueOf(id.substring(1)));
            JSONObject config = entry.createJSONConfig();
            config.put("parentId", rootId);
            // Removing id and setting parentId makes addNode create a new entry under rootId with
            // the same settings, instead of reusing the old one.
            config.remove("id");
            JSONObject res2 = AddNodeAction.addNode(type, config.toString(), currentUserId);
            FBIConfig.getInstance().changeNodeImageId(Long.valueOf(id), res2.getLong("id"));
            result.put(res2);
        }
        long folderId = Long.valueOf(WebUtils.getHTTPRequestParameter(req, "folderId"));
        // This check runs only after every child has been recreated, so a refusal here leaves the
        // copies under rootId and the folder in place. The same type code 0 is used for the check
        // and for the delete.
        if (!UserControl.getInstance().hasEntryPrivilege(currentUserId, 0, folderId)) {
            throw new NoPrivilegeException();
        }
        EntryControl.getInstance().deleteEntry(0, folderId);
        PrintWriter printWriter = WebUtils.createPrintWriter(res);
        printWriter.print(result.toString());
        printWriter.flush();
        printWriter.close();
    }
}
