// Stand-in for the host platform: the platform's own sign-in (op fs_login), which puts the login of
// fsusername/fspassword into the HTTP session that the privilege votes read.
package com.fr.fs.web.service;

import com.fr.fs.control.UserControl;
import com.fr.fs.privilege.auth.FSAuthenticationManager;
import com.fr.fs.privilege.auth.UserNamePassWordFSAuthenticationProvider;
import com.fr.privilege.authentication.UsernamePasswordAuthentication;
import com.fr.stable.fun.Service;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FSLoginService implements Service {

    public String actionOP() {
        return "fs_login";
    }

    public void process(HttpServletRequest req, HttpServletResponse res, String op, String sessionID) throws Exception {
        String username = WebUtils.getHTTPRequestParameter(req, "fsusername");
        String password = WebUtils.getHTTPRequestParameter(req, "fspassword");
        if (UserNamePassWordFSAuthenticationProvider.getInstance().authenticate(new UsernamePasswordAuthentication(username, password))) {
            FSAuthenticationManager.login(req, UserControl.getInstance().getByUserName(username));
            WebUtils.printAsString(res, "OK");
        } else {
            WebUtils.printAsString(res, "ERROR_LOGIN");
        }
    }
}
