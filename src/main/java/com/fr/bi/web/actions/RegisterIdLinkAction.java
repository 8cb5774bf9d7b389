/*
 * Records a link from an old id to a new id for the current user through the connection manager,
 * after checking that the op token still maps to a design session. Nothing is written to the
 * response.
 */
package com.fr.bi.web.actions;

import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.web.core.ActionCMD;
import com.fr.web.core.ErrorHandlerHelper;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegisterIdLinkAction implements ActionCMD {
    @Override
    public String getCMD() {
        return "regiest_old_id_new_id";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String op) throws Exception {
        // 验证操作模块
        BIDesignSessionIDInfo sessionID = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(op);
        if (sessionID == null) {
            ErrorHandlerHelper.getErrorHandler().error(req, res, "Reportlet SessionID: \"" + op + "\" time out.");
            return;
        }
        //正常Action
        String oldId = WebUtils.getHTTPRequestParameter(req, "old_id");
        String nerId = WebUtils.getHTTPRequestParameter(req, "new_id");
        String createBy = WebUtils.getHTTPRequestParameter(req, "createby");
        long loginId = ServiceUtils.getCurrentUserID(req);
        // If any of the three parameters is missing, the request is ignored without notice. Each
        // value is parsed with Long.valueOf, so non-numeric text throws NumberFormatException.
        // Arguments are passed in the order login id, createby, old id, new id.
        if (oldId != null && nerId != null && createBy != null) {
            BIConnectionManager.getInstance().addIDLink(loginId, Long.valueOf(createBy),
                    Long.valueOf(oldId), Long.valueOf(nerId));
        }
    }
}
