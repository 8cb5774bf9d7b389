/*
 * Deletes a BI report by the id parameter for the current user without needing a design session,
 * then removes that report id from the connection manager for that user. No response body is
 * written.
 */
package com.fr.bi.web.actions;

import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.fs.output.BIReportOutput;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeleteBiReportAction extends ActionNoSessionCMD {
    private static String cmdName = "module_deletebireport";

    @Override
    public String getCMD() {
        return cmdName;
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String reportID = WebUtils.getHTTPRequestParameter(req, "id");
        long loginId = ServiceUtils.getCurrentUserID(req);
        // A missing or non-numeric id throws here, before anything is deleted.
        long deId = Long.parseLong(reportID);
        BIReportOutput.deleteBIReportById(loginId, deId);
        BIConnectionManager.getInstance().removeReportID(loginId, deId);
    }
}
