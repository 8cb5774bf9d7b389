/*
 * Handles "remove_prediction_row" by reading an integer "instanceID" and asking the session to
 * drop that prediction row; no response body is written.
 */
package com.fr.bi.web.action.mining;

import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.web.action3.BaseDesignAction;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RemovePredictionRowAction extends BaseDesignAction {

    private static String REMOVE_PREDICTION_ROW_CMD = "remove_prediction_row";
    @Override
    public String getCMD() {
        return REMOVE_PREDICTION_ROW_CMD;
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws Exception {
        //加载相关参数信息
        BIDesignSessionIDInfo sessionIDInfor = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(sessionIDInfo);
        // A missing or non-numeric instanceID makes Integer.parseInt throw NumberFormatException
        // before anything is removed.
        int instanceID = Integer.parseInt(WebUtils.getHTTPRequestParameter(req, "instanceID"));
        sessionIDInfor.removePredictionRow(instanceID);
        //删除完成
        System.out.println("删除预测行指令执行完毕");
    }
}
