/*
 * Answers get_login_info with the stored login user info as JSON, but only to users who hold
 * module privilege 15; everyone else gets an empty object.
 */
package com.fr.bi.web.action2;

import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.aconfig.userInfo.BILoginUserInfo;
import com.fr.fs.control.UserControl;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//查看登录后台密码之前获取是否有后台权限，没有权限的时候，前台写成空就行。
public class GetLoginInfoAction extends AbstractCMDAction {
    @Override
    public String getCMD() {
        return "get_login_info";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject js = new JSONObject();
        BILoginUserInfo loginUserInfo = BIConnectionManager.getInstance().settingUseGetLoginUserInfo();
        long currentUserId = ServiceUtils.getCurrentUserID(request);
        // When the privilege is missing or no login info is stored, js stays the empty object
        // created above, so the reply is a JSON object rather than null.
        boolean hasPermission = UserControl.getInstance().hasModulePrivilege(currentUserId, 15L);
        if (hasPermission) {
            if(loginUserInfo != null) {
                js = loginUserInfo.asJSONObject();
            }
        }
        WebUtils.printAsJSON(response, js);
    }
}
