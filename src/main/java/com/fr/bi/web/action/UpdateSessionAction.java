/*
 * Handles update_session by passing the id given by the dispatcher to
 * SessionDealWith.updateSessionID; it writes nothing to the response and does not check the
 * session kind.
 */
package com.fr.bi.web.action;

import com.fr.web.core.ActionCMD;
import com.fr.web.core.SessionDealWith;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdateSessionAction implements ActionCMD {
    public UpdateSessionAction() {
    }

    @Override
    public String getCMD() {
        return "update_session";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String webSessionID) throws Exception {
        SessionDealWith.updateSessionID(webSessionID);
    }
}
