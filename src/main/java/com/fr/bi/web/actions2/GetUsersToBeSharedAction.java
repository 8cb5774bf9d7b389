/*
 * Answers get_users_to_be_shared with the share JSON of every user not yet among those the given
 * report is shared with, matching users by id.
 */
package com.fr.bi.web.actions2;

import com.fr.fs.FSConfig;
import com.fr.fs.base.entity.User;
import com.fr.fs.control.UserControl;
import com.fr.json.JSONArray;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetUsersToBeSharedAction extends ActionNoSessionCMD {
    @Override
    public String getCMD() {
        return "get_users_to_be_shared";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        JSONArray ja = new JSONArray();
        // Long.parseLong throws NumberFormatException when templateId is missing or not numeric.
        long templateId = Long.parseLong(WebUtils.getHTTPRequestParameter(req, "templateId"));
        User[] sharedUsers = FSConfig.getInstance().getControl().getBISharedReportDAO().findUsersByReportId(templateId);
        List<User> users = (List<User>) (List) UserControl.getInstance().findAllUser();
        // Example: with users 1, 2 and 3 and the report shared to user 2, entries are returned for
        // users 1 and 3. Each user is checked against the whole shared array.
        for(User user:users){
            boolean contain = false;
            for(int i = 0; i<sharedUsers.length; i++){
                if(sharedUsers[i].getId()==user.getId()){
                    contain = true;
                    break;
                }
            }
            if(contain){
                continue;
            }
            ja.put(user.createJSON4Share());
        }
        WebUtils.printAsJSON(res, ja);
    }
}
