/*
 * Prints the last modification time of a system BI report, found by its numeric id, as
 * milliseconds since the epoch in plain text.
 */
package com.fr.bi.web.action3;

import com.fr.bi.fs.BIReportNode;
import com.fr.fs.control.systemmanager.SystemManagerFavoriteAndADHOC;
import com.fr.stable.StringUtils;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportModifiedTimeAction extends BaseDesignAction {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res,
                          String sessionIDInfo) throws Exception {
        String id = WebUtils.getHTTPRequestParameter(req, "id");
        // A blank id or an unknown report gives an empty body; an id that is not a number makes
        // Long.valueOf throw NumberFormatException.
        if(!StringUtils.isBlank(id)){
            BIReportNode node = SystemManagerFavoriteAndADHOC.getInstance().findSysBIReportNodeById(Long.valueOf(id));
            if(node!=null){
                WebUtils.printAsString(res, String.valueOf(node.getLastModifyTime().getTime()));
            }
        }

    }

    @Override
    public String getCMD() {
        return "get_report_modified_time";
    }
}
