/*
 * Handles remove_mining. It resolves the table name, either directly from the request or, when a
 * nodeID is given, from the report node found for the current user. It then removes that mining
 * table from the data source manager and from the mining business pack, and saves both. A failed
 * save of the data source manager is only logged, while a failed save of the pack manager is
 * logged and rethrown.
 */
package com.fr.bi.web.action.mining;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIBusiPackManager;
import com.fr.bi.aconfig.BIDataSourceManager;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.fs.BIReportNode;
import com.fr.bi.web.action3.BaseDesignAction;
import com.fr.fs.FSConfig;
import com.fr.fs.control.UserControl;
import com.fr.fs.control.systemmanager.SystemManagerFavoriteAndADHOC;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.general.ComparatorUtils;
import com.fr.web.utils.WebUtils;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 删除数据挖掘
 */
public class RemoveMiningAction extends BaseDesignAction {
    private static String commandName = "remove_mining";


    @Override
    public String getCMD() {
        return commandName;
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws Exception {
        String tableName = WebUtils.getHTTPRequestParameter(req, "tableName");
        String nodeId = WebUtils.getHTTPRequestParameter(req, "nodeID");
        long userId = ServiceUtils.getCurrentUserID(req);
        BIReportNode node = null;
        // A nodeID of the text "null" counts as absent. The super manager's node is looked up in
        // the system favourites store and other users' nodes through the report DAO. The node's
        // report name then replaces the tableName parameter.
        if (nodeId != null && !ComparatorUtils.equals(nodeId, "null")) {
            long id = Long.parseLong(nodeId);
            if (userId == UserControl.getInstance().getSuperManagerID()) {
                node = SystemManagerFavoriteAndADHOC.getInstance().findSysBIReportNodeById(id);
            } else {
                node = FSConfig.getInstance().getControl().getBIReportDAO().findByID(id);
            }
            tableName = node.getReportName();
        }

        BIDataSourceManager dataSourceManager = BIDataSourceManager.getInstance();
        dataSourceManager.removeMiningTable(tableName);
        try {
            FRContext.getCurrentEnv().writeResource(dataSourceManager);
        } catch (Exception e) {
            FRContext.getLogger().log(Level.WARNING, e.getMessage(), e);
        }
        //将table从业务包中去除
        BIInterfaceAdapter.getBIBusiPackManager().removeTableFromBusiPackByTableName(BIBusiPackManager.MININGPACKNAME, "__FR_BI_MINING__", tableName, null);
        try {
            FRContext.getCurrentEnv().writeResource(BIInterfaceAdapter.getBIBusiPackManager());
        } catch (Exception e) {
            FRContext.getLogger().log(Level.WARNING, e.getMessage(), e);
            throw e;
        }
        System.out.println("删除挖掘指令执行完毕");

    }
}
