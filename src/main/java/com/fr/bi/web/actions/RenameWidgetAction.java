/*
 * Renames a widget inside a design session, taking the old and new names from the request.
 */
package com.fr.bi.web.actions;

import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.web.core.ActionCMD;
import com.fr.web.core.ErrorHandlerHelper;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 重命名组件（参数old_name、new_name），接到会话的BIDesignSessionIDInfo.renameWidget
 */
public class RenameWidgetAction implements ActionCMD {

    @Override
    public String getCMD() {
        return "bi_rename_widget";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String op) throws Exception {
        BIDesignSessionIDInfo sessionID = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(op);
        // An expired or unknown session id makes the error handler report a timeout, and no rename
        // happens.
        if (sessionID == null) {
            ErrorHandlerHelper.getErrorHandler().error(req, res, "Reportlet SessionID: \"" + op + "\" time out.");
            return;
        }
        // Both names pass through unchecked, and nothing is written to the response on success, so
        // the caller gets an empty body.
        sessionID.renameWidget(WebUtils.getHTTPRequestParameter(req, "old_name"), WebUtils.getHTTPRequestParameter(req, "new_name"));
    }
}
