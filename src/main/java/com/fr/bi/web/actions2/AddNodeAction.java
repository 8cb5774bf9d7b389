/*
 * Handles the add_node command. It first checks that the caller may manage reports. It then parses
 * the posted entry JSON into one of three entry kinds, chosen by a numeric node type, checks save
 * privilege for that entry, saves it and echoes the saved entry's JSON config. The id in that
 * config is paired with the posted image id in FBIConfig before the response is written.
 */
package com.fr.bi.web.actions2;

import com.fr.bi.web.fs.FBIConfig;
import com.fr.fs.control.EntryControl;
import com.fr.fs.control.ModuleControl;
import com.fr.fs.schedule.entry.ReportletEntry;
import com.fr.fs.web.NoPrivilegeException;
import com.fr.fs.web.service.FSEntryAddFolderAction;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.platform.entry.BIReportEntry;
import com.fr.web.platform.entry.URLEntry;
import com.fr.web.utils.WebUtils;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddNodeAction extends ActionNoSessionCMD {
    /**
     * 得到CMD命令
     *
     * @return 命令
     */
    @Override
    public String getCMD() {
        return "add_node";
    }

    /**
     * 处理命令逻辑
     *
     * @param req 请求
     * @param res 返回
     * @throws Exception
     */
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // The privilege check runs before any parameter is read, so an unauthorized caller gets
        // NoPrivilegeException and no response body.
        long currentUserID = ServiceUtils.getCurrentUserID(req);
        if (!ModuleControl.getInstance().hasReportManagerModulePrivilege(currentUserID)) {
            throw new NoPrivilegeException();
        }
        PrintWriter writer = WebUtils.createPrintWriter(res);

        String nodeType = WebUtils.getHTTPRequestParameter(req, "nodetype");
        String json = WebUtils.getHTTPRequestParameter(req, "report");
        String imageId = WebUtils.getHTTPRequestParameter(req, "image");

        // Integer.valueOf throws NumberFormatException when nodetype is missing or not numeric, so
        // nothing is saved in that case.
        JSONObject JSONObject = addNode(Integer.valueOf(nodeType), json, currentUserID);
        // Only the reportlet branch returns null, when the path lacks an accepted suffix; the
        // client then receives an empty object and no image is recorded.
        if (JSONObject == null) {
            writer.print("{}");
            writer.flush();
            writer.close();
            return;
        }

        // The id is read from the saved entry's own config, so the image is attached to the entry
        // just stored.
        long id = JSONObject.getLong("id");
        FBIConfig.getInstance().addNodeImage(id, imageId);

        writer.print(JSONObject.toString());
        writer.flush();
        writer.close();

    }

    /**
     * Type 2 maps to a reportlet entry and 7 to a BI report entry; every other value, including
     * unknown ones, is saved as a URL entry.
     */
    public static JSONObject addNode(int nodeType, String json, long currentUserID) throws Exception {
        if (nodeType == 2) {
            return saveReportletEntry(json, currentUserID);
        } else if (nodeType == 7) {
            return saveBIReportEntry(json, currentUserID);
        } else {
            return saveUrlEntry(json, currentUserID);
        }
    }

    private static JSONObject saveUrlEntry(String json, long currentUserID) throws Exception {
        JSONObject jo = new JSONObject(json);
        URLEntry entry = new URLEntry();
        entry.parseJSON(jo);
        FSEntryAddFolderAction.checkSaveOrUpdateEntryPrivilege(entry, currentUserID);
        EntryControl.getInstance().saveOrUpdateEntry(entry);
        return entry.createJSONConfig();
    }

    /**
     * Example: for path 'sales/q1.cpt' the last dot is at index 8, giving suffix '.cpt', which is
     * accepted. For 'sales/q1' the index is -1 and null is returned without saving. Only the text
     * after the last dot counts, so 'a.cpt.bak' is rejected.
     */
    private static JSONObject saveReportletEntry(String json, long currentUserID) throws Exception {
        JSONObject jo = new JSONObject(json);
        String path = jo.getString("path");
        int posiDot = path.lastIndexOf(".");
        if (posiDot >= 0 && isReportFileSuffix(path.substring(posiDot))) {
            ReportletEntry entry = new ReportletEntry();
            entry.parseJSON(jo);
            FSEntryAddFolderAction.checkSaveOrUpdateEntryPrivilege(entry, currentUserID);
            EntryControl.getInstance().saveOrUpdateEntry(entry);
            return entry.createJSONConfig();
        } else {
            return null;
        }
    }

    private static boolean isReportFileSuffix(String suffix) {
        return ComparatorUtils.equals(suffix, ".cpt")
                || ComparatorUtils.equals(suffix, ".frm")
                || ComparatorUtils.equals(suffix, ".form");
    }

    private static JSONObject saveBIReportEntry(String json, long currentUserID) throws Exception {
        JSONObject jo = new JSONObject(json);
        BIReportEntry entry = new BIReportEntry();
        entry.parseJSON(jo);
        FSEntryAddFolderAction.checkSaveOrUpdateEntryPrivilege(entry, currentUserID);
        EntryControl.getInstance().saveOrUpdateEntry(entry);
        return entry.createJSONConfig();
    }
}
