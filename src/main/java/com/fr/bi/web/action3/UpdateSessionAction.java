/*
 * Handles update_session by passing the session id to SessionDealWith.updateSessionID. It reads no
 * request parameters and writes nothing to the response.
 */
package com.fr.bi.web.action3;

import com.fr.web.core.SessionDealWith;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdateSessionAction extends BaseDesignAction {

    @Override
    public String getCMD() {
        return "update_session";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws Exception {
        SessionDealWith.updateSessionID(sessionIDInfo);
    }
}
