/*
 * Handles create_session. It checks the fsusername/fspassword pair and builds a BIWeblet for the
 * resulting user id. It then asks SessionDealWith to register a session for that weblet and
 * answers with the new id as JSON, or with the text ERROR_CREATE_SESSION.
 */
package com.fr.bi.web.action;

import com.fr.bi.design.session.BIWeblet;
import com.fr.fs.control.UserControl;
import com.fr.fs.privilege.auth.UserNamePassWordFSAuthenticationProvider;
import com.fr.json.JSONObject;
import com.fr.privilege.authentication.UsernamePasswordAuthentication;
import com.fr.web.core.ActionCMD;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CreateSessionAction implements ActionCMD {
    public CreateSessionAction() {
    }

    public String getCMD() {
        return "create_session";
    }

    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        String username = WebUtils.getHTTPRequestParameter(req, "fsusername");
        String password = WebUtils.getHTTPRequestParameter(req, "fspassword");
        // A rejected login does not throw here; the marker id comes back and is used for the
        // weblet like any other id.
        long userId = this.loginAndGetUserId(req, res, username, password);
        String sessionID2 = SessionDealWith.generateSessionID(req, res, new BIWeblet(userId));
        // The new id counts only if it is non-null and SessionDealWith reports it as registered;
        // the reply is then a JSON object whose single key is sessionID.
        if (sessionID2 != null && SessionDealWith.hasSessionID(sessionID2)) {
            JSONObject jo = new JSONObject();
            jo.put("sessionID", sessionID2);
            WebUtils.printAsJSON(res, jo);
        } else {
            WebUtils.printAsString(res, "ERROR_CREATE_SESSION");
        }
    }

    /**
     * Only authenticates and resolves the id; unlike the check in BIThirdPartyService, it makes no
     * UserControl.login call.
     */
    private long loginAndGetUserId(HttpServletRequest req, HttpServletResponse res,
                                   String username, String password) throws Exception {
        long userId;
        UserNamePassWordFSAuthenticationProvider provider = UserNamePassWordFSAuthenticationProvider.getInstance();
        if (provider.authenticate(new UsernamePasswordAuthentication(username, password))) {
            userId = UserControl.getInstance().getByUserName(username).getId();
        } else {
            // -99 marks a failed login
            userId = -99L;
        }

        return userId;
    }
}
