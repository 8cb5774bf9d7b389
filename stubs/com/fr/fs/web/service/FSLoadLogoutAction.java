// Stand-in for the host platform: logs the user out and writes what the subclass says comes next.
package com.fr.fs.web.service;

import com.fr.fs.privilege.auth.FSAuthenticationManager;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class FSLoadLogoutAction extends ActionNoSessionCMD {

    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        FSAuthenticationManager.logout(req);
        PrintWriter writer = WebUtils.createPrintWriter(res);
        writeSignOutInfo(req, writer);
        writer.flush();
        writer.close();
    }

    protected abstract void writeSignOutInfo(HttpServletRequest req, PrintWriter writer) throws Exception;
}
