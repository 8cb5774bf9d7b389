/*
 * Handles close_session by closing, through SessionDealWith, the session whose id the dispatcher
 * passes in; nothing is written to the response.
 */
package com.fr.bi.web.action;

import com.fr.web.core.ActionCMD;
import com.fr.web.core.SessionDealWith;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CloseSessionAction implements ActionCMD {
    public CloseSessionAction() {
    }

    public String getCMD() {
        return "close_session";
    }

    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        SessionDealWith.closeSession(sessionID);
    }
}
