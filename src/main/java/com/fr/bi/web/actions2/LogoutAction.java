/*
 * Logout command for the BI module that replaces the platform's sign-out output with a URL leading
 * back to the fbi sign-in command.
 */
package com.fr.bi.web.actions2;

import com.fr.base.TemplateUtils;
import com.fr.fs.web.service.FSLoadLogoutAction;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

public class LogoutAction extends FSLoadLogoutAction {


    public LogoutAction() {
    }

    @Override
    public String getCMD() {
        return "logout";
    }


    protected void writeSignOutInfo(HttpServletRequest req, PrintWriter writer) throws Exception {
        // render fills in ${servletURL}, and the millisecond timestamp in the _ parameter makes
        // each returned URL different.
        writer.print(TemplateUtils.render("${servletURL}?op=fbi&cmd=signin&_=" + System.currentTimeMillis()));
    }
}
