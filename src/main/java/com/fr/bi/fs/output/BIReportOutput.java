package com.fr.bi.fs.output;

import com.fr.base.FRContext;
import com.fr.bi.fs.BIDesignReport;
import com.fr.bi.fs.BIReportNode;
import com.fr.fs.FSConfig;
import com.fr.fs.control.UserControl;
import com.fr.fs.control.systemmanager.SystemManagerFavoriteAndADHOC;

import java.io.File;
import java.util.Date;

/**
 * Saves analysis reports: the report file goes to resources/bireports/<user>/<id>.fbi and its node
 * to the platform's store, the super manager's in the system store, everybody else's in the report
 * DAO.
 */
public class BIReportOutput {

    private static boolean isSuperManager(long userId) {
        return userId == UserControl.getInstance().getSuperManagerID();
    }

    private static BIReportNode find(long userId, long reportId) {
        BIReportNode node = isSuperManager(userId) ? SystemManagerFavoriteAndADHOC.getInstance().findSysBIReportNodeById(reportId)
                : FSConfig.getInstance().getControl().getBIReportDAO().findByID(reportId);
        return node != null && node.getUserId() == userId ? node : null;
    }

    private static void save(long userId, BIReportNode node) {
        if (isSuperManager(userId)) {
            SystemManagerFavoriteAndADHOC.getInstance().saveOrUpdateBINode(node);
        } else {
            FSConfig.getInstance().getControl().getBIReportDAO().saveOrUpdate(node);
        }
    }

    /**
     * Saves a new report (reportId -1) or over the user's report of that id, and returns the id.
     */
    public static long saveBIReport(BIDesignReport report, long userId, String name, long reportId, boolean isMining) throws Exception {
        BIReportNode node = reportId < 0 ? null : find(userId, reportId);
        if (node == null) {
            node = new BIReportNode();
            node.setUserId(userId);
        }
        node.setReportName(name);
        node.setDescription(isMining ? "isMining" : null);
        node.setLastModifyTime(new Date());
        save(userId, node);
        String path = "bireports" + File.separator + userId + File.separator + node.getId() + ".fbi";
        report.setFileName(path);
        FRContext.getCurrentEnv().writeResource(report);
        node.setReportPath(path);
        save(userId, node);
        return node.getId();
    }

    /**
     * Removes the user's report, its file and its screen capture.
     */
    public static void deleteBIReportById(long userId, long reportId) {
        BIReportNode node = find(userId, reportId);
        if (node == null) {
            return;
        }
        File resources = new File(FRContext.getCurrentEnv().getPath(), "resources");
        if (node.getReportPath() != null) {
            new File(resources, node.getReportPath()).delete();
        }
        new File(new File(resources, "screencapture"), (reportId + userId) + ".gif").delete();
        if (isSuperManager(userId)) {
            SystemManagerFavoriteAndADHOC.getInstance().deleteSysBIReportNodeById(reportId);
        } else {
            FSConfig.getInstance().getControl().getBIReportDAO().deleteByID(reportId);
        }
    }
}
