/*
 * Handles share_template_save, which lets the owner of a BI report set the users it is shared
 * with. The user id list arrives encrypted in user_ids and is decrypted into a JSON array before
 * being passed on.
 */
package com.fr.bi.web.action3;

import com.fr.bi.fs.BIReportNode;
import com.fr.fs.FSConfig;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.general.Decrypt;
import com.fr.json.JSONArray;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShareTemplateSaveAction extends BaseDesignAction{
    @Override
    public String getCMD() {
        return "share_template_save";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        String id = WebUtils.getHTTPRequestParameter(req, "template_id");
        String userIds = WebUtils.getHTTPRequestParameter(req, "user_ids");
        // A non-numeric template_id makes parseLong throw NumberFormatException.
        long reportID = Long.parseLong(id);
        BIReportNode node = FSConfig.getInstance().getControl().getBIReportDAO().findByID(reportID);
        // Only the owner may change sharing; an unknown report, or another user's report, ends the
        // request silently.
        if (node == null || node.getUserId() != ServiceUtils.getCurrentUserID(req)) {
            return;
        }
        String userIdsStr = Decrypt.decrypt(userIds,"DECRYPT_KEY_PLACEHOLDER");
        JSONArray userIdsJA = new JSONArray(userIdsStr);
        long[] users = new long[userIdsJA.length()];
        int length = userIdsJA.length();
        for(int i = 0; i < length; i++){
            users[i] = userIdsJA.getLong(i);
        }
        // The whole decrypted id list is passed in one call, together with the report id.
        FSConfig.getInstance().getControl().getBISharedReportDAO().resetSharedByReportIdAndUsers(reportID, users);
    }
}
