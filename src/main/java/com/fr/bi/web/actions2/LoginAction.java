/*
 * Checks the portal login form's fsusername and fspassword and answers with JSON: the portal URL
 * on success, a fail flag otherwise.
 */
package com.fr.bi.web.actions2;

import com.fr.base.TemplateUtils;
import com.fr.fs.base.entity.User;
import com.fr.fs.control.UserControl;
import com.fr.fs.privilege.auth.FSAuthenticationManager;
import com.fr.fs.privilege.auth.UserNamePassWordFSAuthenticationProvider;
import com.fr.json.JSONObject;
import com.fr.privilege.authentication.UsernamePasswordAuthentication;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 门户登录：用fsusername、fspassword验证，通过后把登录信息记入HttpSession
 */
public class LoginAction extends ActionNoSessionCMD {

    @Override
    public String getCMD() {
        return "login";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String username = WebUtils.getHTTPRequestParameter(req, "fsusername");
        String password = WebUtils.getHTTPRequestParameter(req, "fspassword");
        JSONObject jo = new JSONObject();
        if (UserNamePassWordFSAuthenticationProvider.getInstance().authenticate(new UsernamePasswordAuthentication(username, password))) {
            // On success the user is fetched by name, marked as logged in with UserControl and
            // recorded for the request through FSAuthenticationManager, in that order, before any
            // URL is returned.
            User user = UserControl.getInstance().getByUserName(username);
            UserControl.getInstance().login(user.getId());
            FSAuthenticationManager.login(req, user);
            // servletURL is filled in by the template renderer, giving the servlet address
            // followed by ?op=fbi.
            jo.put("url", TemplateUtils.render("${servletURL}?op=fbi"));
        } else {
            // A wrong password gives {"fail":true} and touches no login state.
            jo.put("fail", true);
        }
        WebUtils.printAsJSON(res, jo);
    }
}
