/*
 * Renders a published report preview. The op token must resolve to a design session. That
 * session's state is updated from the JSON in the config parameter, then its weblet handles the
 * request and writes the response.
 */
package com.fr.bi.web.actions;

import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.json.JSONObject;
import com.fr.stable.web.Weblet;
import com.fr.web.core.ActionCMD;
import com.fr.web.core.ErrorHandlerHelper;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// 发布报表预览Action
public class BiReportAction implements ActionCMD {

    @Override
    public String getCMD() {
        return "bi_report";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String op) throws Exception {
        // 验证操作模块
        BIDesignSessionIDInfo sessionID = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(op);
        if (sessionID == null) {
            ErrorHandlerHelper.getErrorHandler().error(req, res, "Reportlet SessionID: \"" + op + "\" time out.");
            return;
        }
        Weblet biWeblet = sessionID.getBIWeblet();
        String configString = WebUtils.getHTTPRequestParameter(req, "config");
        // The configuration is parsed and applied before dealWeblet, so the weblet works on the
        // updated session state.
        JSONObject jso = new JSONObject(configString);
        sessionID.parseJSON(jso);
        // 履行操作模块weblet上的方法
        biWeblet.dealWeblet(req, res);
    }
}
