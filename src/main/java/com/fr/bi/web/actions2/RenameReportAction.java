/*
 * Renames a BI report node for the rename_template command. The super manager's node is looked up
 * and saved through the system manager store; every other user's node goes through the BI report
 * DAO.
 */
package com.fr.bi.web.actions2;

import com.fr.bi.fs.BIReportNode;
import com.fr.fs.FSConfig;
import com.fr.fs.control.UserControl;
import com.fr.fs.control.systemmanager.SystemManagerFavoriteAndADHOC;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RenameReportAction extends ActionNoSessionCMD {
    public RenameReportAction() {
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String id = WebUtils.getHTTPRequestParameter(req,"id");
        String name  = WebUtils.getHTTPRequestParameter(req,"new_name");
        // Long.valueOf throws NumberFormatException when id is missing or not numeric.
        long reportNodeId = Long.valueOf(id);
        if (ServiceUtils.getCurrentUserID(req) == UserControl.getInstance().getSuperManagerID()) {
            BIReportNode node = SystemManagerFavoriteAndADHOC.getInstance().findSysBIReportNodeById(reportNodeId);
            node.setReportName(name);
            SystemManagerFavoriteAndADHOC.getInstance().saveOrUpdateBINode(node);
        } else {
            BIReportNode node = FSConfig.getInstance().getControl().getBIReportDAO().findByID(reportNodeId);
            // A request from someone who does not own the node returns without any change. Neither
            // branch writes anything to the response.
            if (node.getUserId() != ServiceUtils.getCurrentUserID(req)) {
                return;
            }
            node.setReportName(name);
            FSConfig.getInstance().getControl().getBIReportDAO().saveOrUpdate(node);
        }
    }

    @Override
    public String getCMD() {
        return "rename_template";
    }
}
