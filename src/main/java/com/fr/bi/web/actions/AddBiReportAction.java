/*
 * Saves a BI report for the current user from request parameters and replies with the id that the
 * save returns. The op token must resolve to a live design session. Otherwise an error is sent and
 * nothing is saved. After the reply is written and closed, the session stores a screen capture
 * keyed by the saved id plus the login id.
 */
package com.fr.bi.web.actions;

import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.fs.BIDesignReport;
import com.fr.bi.fs.BIDesignSetting;
import com.fr.bi.fs.output.BIReportOutput;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.general.ComparatorUtils;
import com.fr.stable.StringUtils;
import com.fr.web.core.ActionCMD;
import com.fr.web.core.ErrorHandlerHelper;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 模板操作处理Action
 * <p>
 * server端
 */
public class AddBiReportAction implements ActionCMD {
    private static String cmdName = "module_addbireport";

    @Override
    public String getCMD() {
        return cmdName;
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String op) throws Exception {
        // 验证操作模块
        BIDesignSessionIDInfo sessionID = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(op);
        if (sessionID == null) {
            ErrorHandlerHelper.getErrorHandler().error(req, res, "Reportlet SessionID: \"" + op + "\" time out.");
            return;
        }
        String reportName = WebUtils.getHTTPRequestParameter(req, "reportName");
        String reportID = WebUtils.getHTTPRequestParameter(req, "id");
        // Only the exact text "true" turns on the mining flag, and any other value leaves it
        // false.
        boolean isMingReport = ComparatorUtils.equals(WebUtils.getHTTPRequestParameter(req, "isMining"), "true");
        long loginId = ServiceUtils.getCurrentUserID(req);
        //正常Action
        PrintWriter p = WebUtils.createPrintWriter(res);
        String configString = WebUtils.getHTTPRequestParameter(req, "reportConfig");
        BIDesignReport bI = new BIDesignReport(new BIDesignSetting(configString));
        // -1 is passed when the id is blank or is the literal text "null". For example, id=42
        // gives 42. A non-numeric id makes Long.parseLong throw NumberFormatException before
        // anything is saved.
        long reportId = -1;
        if (StringUtils.isNotBlank(reportID) && !ComparatorUtils.equals(reportID, "null")) {
            reportId = Long.parseLong(reportID);
        }
        long saveReportId = BIReportOutput.saveBIReport(bI, loginId, reportName, reportId, isMingReport);
        p.print(saveReportId);
        p.flush();
        p.close();
        // Runs after the writer is closed, so the client already has the id. The key is a sum:
        // report 7 saved by user 3 gives 10.
        sessionID.saveScreenCapture(op, saveReportId + loginId);
    }
}
