/*
 * Frees the show book held by a design session, named by the session id the page sends.
 */
package com.fr.bi.web.actions;

import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.web.core.ActionCMD;
import com.fr.web.core.ErrorHandlerHelper;
import com.fr.web.core.SessionDealWith;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 释放会话中展示用的book及其数据，接到BIDesignSessionIDInfo.releaseShowBook
 */
public class BiDesignCommandAction implements ActionCMD {

    @Override
    public String getCMD() {
        return "bi_release_show_book";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String op) throws Exception {
        // The op argument carries the session id here; the cast assumes the session is a design
        // session.
        BIDesignSessionIDInfo sessionID = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(op);
        // A null lookup means the session has expired, so the error handler reports a timeout and
        // nothing is released.
        if (sessionID == null) {
            ErrorHandlerHelper.getErrorHandler().error(req, res, "Reportlet SessionID: \"" + op + "\" time out.");
            return;
        }
        sessionID.releaseShowBook();
    }
}
