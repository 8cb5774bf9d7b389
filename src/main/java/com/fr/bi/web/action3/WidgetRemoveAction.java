/*
 * Handles widget_remove in a design session by removing the book registered under the given widget
 * name and the widget of that name from the session's report.
 */
package com.fr.bi.web.action3;

import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WidgetRemoveAction extends BaseDesignAction {

    @Override
    public String getCMD() {
        return "widget_remove";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        final SessionIDInfor sessionIDInfor = SessionDealWith.getSessionIDInfor(sessionID);
        // Without a design session nothing is removed and no response is written.
        if (sessionIDInfor == null || !(sessionIDInfor instanceof BIDesignSessionIDInfo)) {
            return;
        }
        BIDesignSessionIDInfo info = (BIDesignSessionIDInfo) sessionIDInfor;
        String name = WebUtils.getHTTPRequestParameter(req, "widgetName");
        // A request without widgetName changes nothing.
        if (name == null) {
            return;
        }
        info.removeBookByName(name);
        info.getBIReport().removeWidget(name);
    }
}
