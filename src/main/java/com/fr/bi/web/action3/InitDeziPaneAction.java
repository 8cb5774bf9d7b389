/*
 * Opens an empty analysis design page for the init_dezi_pane command.
 */
package com.fr.bi.web.action3;

import com.fr.bi.design.session.BIWeblet;
import com.fr.bi.web.action.mining.InitMiningPaneAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 初始化分析设计窗口（门户"新建分析"的链接），检查同挖掘窗口
 */
public class InitDeziPaneAction extends BaseDesignAction {

    @Override
    public String getCMD() {
        return "init_dezi_pane";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws Exception {
        // A null popConfig and a BIWeblet with no user id give a blank pane, where get_bi_report
        // passes a saved node's JSON instead.
        InitMiningPaneAction.dealWidthWeblet(req, res, new BIWeblet(), null, "/com/fr/bi/web/html/bi_dezi.html");
    }
}
