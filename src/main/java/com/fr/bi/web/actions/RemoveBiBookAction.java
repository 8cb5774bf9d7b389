/*
 * Removes a book from the op token's design session by the name given in the id parameter. If no
 * session matches, it reports a timeout error instead. Nothing is written on success.
 */
package com.fr.bi.web.actions;

import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.web.core.ActionCMD;
import com.fr.web.core.ErrorHandlerHelper;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// 删除book
public class RemoveBiBookAction implements ActionCMD {

    @Override
    public String getCMD() {
        return "bi_remove_bibook";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String op) throws Exception {
        // 验证操作模块
        BIDesignSessionIDInfo sessionID = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(op);
        if (sessionID == null) {
            ErrorHandlerHelper.getErrorHandler().error(req, res, "Reportlet SessionID: \"" + op + "\" time out.");
            return;
        }
        // The id parameter is used here as a book name, not as a number.
        String bookName = WebUtils.getHTTPRequestParameter(req, "id");
        sessionID.removeBookByName(bookName);
    }
}
