/*
 * Lists users whose real name contains a keyword, or all users when the keyword is empty, for the
 * search_users_by_keyword command. Each entry is the user's share JSON plus a user_access value.
 * BIReportUtils computes that value for the template named by templateId from the packages
 * available to that user.
 */
package com.fr.bi.web.action3;

import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.util.BIReportUtils;
import com.fr.fs.base.entity.User;
import com.fr.fs.control.UserControl;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 查找用户
 */
public class SearchUsersAction extends BaseDesignAction {

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        JSONArray ja = new JSONArray();
        //这里直接获取关键字吧
        String keyword = WebUtils.getHTTPRequestParameter(req, "keyword");
        // templateId must parse as a long; otherwise Long.parseLong throws NumberFormatException
        // and this method writes no output.
        long templateId = Long.parseLong(WebUtils.getHTTPRequestParameter(req, "templateId"));

        List<User> users = UserControl.getInstance().findAllUser();


        // The match is a case-sensitive substring test on the real name. Both branches build
        // identical entries, so the empty-keyword branch returns every user in findAllUser order.
        if (keyword.length() > 0) {
            int size = users.size();
            for (int i = 0; i < size; i++) {
                User user = users.get(i);
                //进行模糊搜索
                if (user.getRealname().indexOf(keyword) > -1) {
                    JSONObject JO = user.createJSON4Share();
                    //这里要把当前用户是否有权限使用模板的结果也返回进去
                    JO.put("user_access", BIReportUtils.getAccessabilityOfTemplateByUserId(templateId, BIInterfaceAdapter.getBIBusiPackManager().loadAllAvailablePackages(user.getId())));
                    ja.put(JO);
                }
            }
        } else {
            int size = users.size();
            for (int i = 0; i < size; i++) {
                User user = users.get(i);
                JSONObject JO = user.createJSON4Share();
                //这里要把当前用户是否有权限使用模板的结果也返回进去
                JO.put("user_access", BIReportUtils.getAccessabilityOfTemplateByUserId(templateId, BIInterfaceAdapter.getBIBusiPackManager().loadAllAvailablePackages(user.getId())));
                ja.put(JO);
            }
        }
        WebUtils.printAsJSON(res, ja);
    }

    @Override
    public String getCMD() {
        return "search_users_by_keyword";
    }

}
