/*
 * Serves sheet content for a design session by resolving the op token and letting that session
 * write the response, or reports a timeout error when no session matches.
 */
package com.fr.bi.web.actions;

import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.web.core.ActionCMD;
import com.fr.web.core.ErrorHandlerHelper;
import com.fr.web.core.SessionDealWith;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// 方格处理工作
public class BiContentAction implements ActionCMD {

    public BiContentAction() {

    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String op) throws Exception {
        // 验证操作模块
        BIDesignSessionIDInfo sessionID = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(op);
        if (sessionID == null) {
            ErrorHandlerHelper.getErrorHandler().error(req, res, "Reportlet SessionID: \"" + op + "\" time out.");
            return;
        }
        // The session writes the whole response itself, and nothing is added here.
        sessionID.writeSheetContent(req, res);
    }

    @Override
    public String getCMD() {
        return "bi_content";
    }
}
