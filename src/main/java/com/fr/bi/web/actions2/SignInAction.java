/*
 * Renders the portal login page from a template, filling it with the login title, colour scheme,
 * background and logo from FBIConfig.
 */
package com.fr.bi.web.actions2;

import com.fr.bi.web.fs.FBIConfig;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 门户登录页
 */
public class SignInAction extends ActionNoSessionCMD {

    @Override
    public String getCMD() {
        return "signin";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Keys are the variable names bi_login.html uses; values are read from FBIConfig on each
        // request, so a settings change shows on the next page load.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("logintitle", FBIConfig.getInstance().getLoginTitle4FS());
        map.put("dark", FBIConfig.getInstance().isDark());
        map.put("backgroundcolor", FBIConfig.getInstance().getBackgroundColor());
        map.put("backgroundimg", FBIConfig.getInstance().getBgImageID4FS());
        map.put("logoimage", FBIConfig.getInstance().getTitleImageID4FS());
        WebUtils.writeOutTemplate("/com/fr/bi/web/html/bi_login.html", res, map);
    }
}
