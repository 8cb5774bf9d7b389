/*
 * Handles "save_mining" by building a MiningTable from the session's mining preview widget and a
 * stream, then registering it with BIDataSourceManager under a table name. A key for that table is
 * added to the mining business package, which is created on first use, and a CheckTask is queued
 * on the cube manager. The name is the "tableName" parameter unless a report node ID is given, in
 * which case the node's report name is used.
 */
package com.fr.bi.web.action.mining;

import com.fr.bi.aconfig.BIBusiPackManager;
import com.fr.bi.aconfig.BIBusiPackManagerInterface;
import com.fr.bi.aconfig.BIDataSourceManager;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.cube.engine.CheckTask;
import com.fr.bi.cube.engine.CubeManager;
import com.fr.bi.data.BITableKey;
import com.fr.bi.data.db.MiningTable;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.fs.BIReportNode;
import com.fr.bi.mining.general.MiningStream;
import com.fr.bi.mining.general.WidgetDealer;
import com.fr.bi.report.widget.BISumaryWidget;
import com.fr.bi.web.action3.BaseDesignAction;
import com.fr.fs.FSConfig;
import com.fr.fs.control.UserControl;
import com.fr.fs.control.systemmanager.SystemManagerFavoriteAndADHOC;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.general.ComparatorUtils;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SaveMiningAction extends BaseDesignAction {

    private static String SAVE_MINING_CMD = "save_mining";
    @Override
    public String getCMD() {
        return SAVE_MINING_CMD;
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws Exception {
        //加载相关参数信息
        BIDesignSessionIDInfo sessionIDInfor = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(sessionIDInfo);
        String tableName = WebUtils.getHTTPRequestParameter(req, "tableName");
        String bireportNodeID = WebUtils.getHTTPRequestParameter(req,"nodeID");
        // The current user decides which store the report node is looked up in.
        long userId = ServiceUtils.getCurrentUserID(req);
        // The literal text "null" is treated the same as an absent nodeID.
        if (bireportNodeID != null && !ComparatorUtils.equals(bireportNodeID, "null")){
            long nodeId = Long.parseLong(bireportNodeID);
            BIReportNode node = null;
            // Nodes of the super manager come from the system favourite/ad hoc store, while nodes
            // of any other user come from the report DAO.
            if (userId == UserControl.getInstance().getSuperManagerID()) {
                node = SystemManagerFavoriteAndADHOC.getInstance().findSysBIReportNodeById(nodeId);
            }else {
                node = FSConfig.getInstance().getControl().getBIReportDAO().findByID(nodeId);
            }
            tableName = node.getReportName();
        }
        // The widget is found by its fixed name "挖掘数据预览" and cast to BISumaryWidget, and it
        // supplies the dimensions and targets of the saved table.
        BISumaryWidget target = (BISumaryWidget) sessionIDInfor.getBIReport().getWidgetByName("挖掘数据预览");

        MiningStream ms = null;
        // The session's processed stream is used only while the previewed flag is on, the flag
        // that SetMiningStateAction and ToggleMiningStateAction set; otherwise an empty
        // MiningStream is saved.
        if (sessionIDInfor.isMiningPreviewed()){
            ms = sessionIDInfor.getMiningStream();
        }else {
            ms = new MiningStream();
        }
        // The owner is the session's user id, not the userId read from the request above.
        MiningTable miningTable = new MiningTable(tableName,sessionIDInfor.getUserId(),ms);
        miningTable.setDimensions(target.getDimensions());
        // Targets pass through WidgetDealer.removeMiningTarget before they are stored.
        miningTable.setTargets(WidgetDealer.removeMiningTarget(target.getTargets()));
        // PredictTargetAction later fetches this table through getMiningTable with the same name.
        BIDataSourceManager.getInstance().addMiningTable(tableName,miningTable);

        // The key pairs the fixed connection name "__FR_BI_MINING__" with the table name.
        BITableKey key = new BITableKey("__FR_BI_MINING__",null,tableName,null);
        BIBusiPackManagerInterface packageManager = BIInterfaceAdapter.getBIBusiPackManager();
        if (!packageManager.hasMiningPack()){
            packageManager.addMiningPack();
        }
        packageManager.addATable2PackByName(BIBusiPackManager.MININGPACKNAME,key);
        // The check task is queued only after the table has joined the package.
        CubeManager.getCubeManager().addTask(new CheckTask());
    }

}
