/*
 * Handles "clear_control_all" by clearing the stored control values of a design session. A request
 * whose session is missing or is not a design session is ignored and gets no response.
 */
package com.fr.bi.web.action3;

import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.SessionIDInfor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ClearControlAction extends BaseDesignAction {

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws Exception {
        SessionIDInfor sessionIDInfor = SessionDealWith.getSessionIDInfor(sessionIDInfo);
        // instanceof alone already rejects null, so both cases end here.
        if (sessionIDInfor == null || !(sessionIDInfor instanceof BIDesignSessionIDInfo)){
            return;
        }
        ((BIDesignSessionIDInfo) sessionIDInfor).clearControlValue();
    }

    @Override
    public String getCMD() {
        return "clear_control_all";
    }

}
