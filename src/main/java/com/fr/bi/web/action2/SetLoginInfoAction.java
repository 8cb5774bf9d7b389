/*
 * Replaces the login user info from a JSON request parameter, saves the connection manager and
 * answers "ok".
 */
package com.fr.bi.web.action2;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.aconfig.userInfo.BILoginUserInfo;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 设置登录用户信息表（get_login_info读出的同一形式）
 */
public class SetLoginInfoAction extends AbstractCMDAction {
    @Override
    public String getCMD() {
        return "set_login_info";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        BILoginUserInfo info = new BILoginUserInfo();
        // The info parameter must be JSON object text in the form get_login_info gives; it fills a
        // fresh BILoginUserInfo rather than editing the one in use.
        info.parseJSON(new JSONObject(WebUtils.getHTTPRequestParameter(req, "info")));
        BIConnectionManager.getInstance().settingUseSetLoginUserInfo(info);
        // Saved only after the info is set, so the stored resource holds the new value.
        FRContext.getCurrentEnv().writeResource(BIConnectionManager.getInstance());
        WebUtils.printAsString(res, "ok");
    }
}
