/*
 * Adds one user to, or removes one user from, the share list of a BI report owned by the caller.
 * The list is read from the shared-report DAO, rebuilt as a long array and written back whole with
 * resetSharedByReportIdAndUsers. A report that is missing or owned by someone else is left
 * untouched.
 */
package com.fr.bi.web.actions2;

import com.fr.bi.fs.BIReportNode;
import com.fr.fs.FSConfig;
import com.fr.fs.base.entity.User;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.general.ComparatorUtils;
import com.fr.general.Decrypt;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShareReportsToUserAction extends ActionNoSessionCMD {

    public ShareReportsToUserAction() {
    }

    @Override
    public String getCMD() {
        return "share_reports_2_user";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String templateId = WebUtils.getHTTPRequestParameter(req, "template_id");
        String userId = WebUtils.getHTTPRequestParameter(req, "user_id");
        String isAdd = WebUtils.getHTTPRequestParameter(req, "is_add");
        long reportId = Long.parseLong(templateId);
        // user_id arrives encrypted and is decrypted before it is parsed as the numeric user id.
        long id = Long.valueOf(Decrypt.decrypt(userId, "DECRYPT_KEY_PLACEHOLDER"));
        BIReportNode node = FSConfig.getInstance().getControl().getBIReportDAO().findByID(reportId);
        if (node == null || node.getUserId() != ServiceUtils.getCurrentUserID(req)) {
            return;
        }
        // The read, rebuild and reset happen under this action instance's lock, so two requests
        // through the same instance cannot interleave their lists.
        synchronized (this) {
            User[] users = FSConfig.getInstance().getControl().getBISharedReportDAO().findUsersByReportId(reportId);
            long[] newUsers;
            // Only the exact text true adds a user; any other value, including a missing is_add,
            // removes one.
            if (ComparatorUtils.equals(isAdd, "true")) {
                boolean isContains = false;
                for (int i = 0; i < users.length; i++) {
                    if (id == users[i].getId()) {
                        isContains = true;
                    }
                }
                // Adding a user who is already in the list returns without rewriting the list.
                if (isContains) {
                    return;
                }
                // For example, users 4 and 9 plus id 6 give [4, 9, 6]; the new id always goes
                // last.
                newUsers = new long[users.length + 1];
                for (int i = 0; i < newUsers.length; i++) {
                    if (i < users.length) {
                        newUsers[i] = users[i].getId();
                    } else {
                        newUsers[i] = id;
                    }
                }
            } else {
                List<Long> temp = new ArrayList<Long>();
                for (int i = 0; i < users.length; i++) {
                    // Removal keeps every other user in order. If id was not shared, the same list
                    // is written back.
                    if (users[i].getId() != id) {
                        temp.add(users[i].getId());
                    }
                }
                newUsers = new long[temp.size()];
                for (int i = 0; i < temp.size(); i++) {
                    newUsers[i] = temp.get(i);
                }
            }
            FSConfig.getInstance().getControl().getBISharedReportDAO().resetSharedByReportIdAndUsers(reportId, newUsers);
        }
    }
}
