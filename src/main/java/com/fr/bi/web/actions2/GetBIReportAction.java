/*
 * Opens a saved analysis from the portal: it finds the report node by id, lets in the super
 * manager, the owner or a user it is shared with, and opens the mining page or the analysis page
 * with the node's JSON as the starting config.
 */
package com.fr.bi.web.actions2;

import com.fr.bi.design.session.BIWeblet;
import com.fr.bi.fs.BIReportNode;
import com.fr.bi.util.BIReportUtils;
import com.fr.bi.web.action.mining.InitMiningPaneAction;
import com.fr.fs.FSConfig;
import com.fr.fs.base.entity.User;
import com.fr.fs.control.UserControl;
import com.fr.fs.control.systemmanager.SystemManagerFavoriteAndADHOC;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.general.ComparatorUtils;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 从门户打开保存的分析（参数id，可带edit）：按保存的配置作为popConfig打开分析或挖掘窗口
 */
public class GetBIReportAction extends ActionNoSessionCMD {

    @Override
    public String getCMD() {
        return "get_bi_report";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        long userId = ServiceUtils.getCurrentUserID(req);
        // A missing or non-numeric id makes Long.parseLong throw NumberFormatException before any
        // lookup.
        long id = Long.parseLong(WebUtils.getHTTPRequestParameter(req, "id"));
        // Only the super manager looks among the system nodes first; everyone else goes straight
        // to the report DAO.
        BIReportNode node = userId == UserControl.getInstance().getSuperManagerID()
                ? SystemManagerFavoriteAndADHOC.getInstance().findSysBIReportNodeById(id) : null;
        if (node == null) {
            node = FSConfig.getInstance().getControl().getBIReportDAO().findByID(id);
        }
        // Example: user 7 asking for a node owned by user 3 and shared with users 5 and 7 is let
        // in by the loop below, while user 9 is not.
        boolean allowed = userId == UserControl.getInstance().getSuperManagerID() || node != null && node.getUserId() == userId;
        for (User user : FSConfig.getInstance().getControl().getBISharedReportDAO().findUsersByReportId(id)) {
            allowed |= user.getId() == userId;
        }
        // A missing node and a refused user get the same text, so the answer does not show whether
        // the id exists.
        if (node == null || !allowed) {
            WebUtils.printAsString(res, "找不到模板！");
            return;
        }
        // A description equal to "isMining" picks the mining page; any other description picks the
        // analysis page.
        String template = ComparatorUtils.equals(node.getDescription(), "isMining") ? "/com/fr/bi/web/html/bi_mining.html" : "/com/fr/bi/web/html/bi_dezi.html";
        InitMiningPaneAction.dealWidthWeblet(req, res, new BIWeblet(userId), BIReportUtils.getBIReportNodeJSON(node), template);
    }
}
