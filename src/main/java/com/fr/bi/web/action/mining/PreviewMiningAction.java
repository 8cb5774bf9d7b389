/*
 * Handles "preview_mining" by parsing the numeric parameters and the attribute-use indices, then
 * having WidgetDealer build a MiningStream from the session. The stream is initialised, processed
 * and handed to the session in that order. Only the elapsed time in seconds goes back to the
 * client.
 */
package com.fr.bi.web.action.mining;

import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.mining.arith.MatrixArith;
import com.fr.bi.mining.general.MiningStream;
import com.fr.bi.mining.general.WidgetDealer;
import com.fr.bi.web.action3.BaseDesignAction;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PreviewMiningAction extends BaseDesignAction {

    private static String PREVIEW_MINING_CMD = "preview_mining";
    @Override
    public String getCMD() {
        return PREVIEW_MINING_CMD;
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws Exception {
        //加载相关参数信息
        BIDesignSessionIDInfo sessionIDInfor = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(sessionIDInfo);
        String parasListStr = WebUtils.getHTTPRequestParameter(req, "paras");
        // "paras" is read as comma-separated doubles and "attrUse" as comma-separated ints.
        double[] parasList = MatrixArith.SS2D1(parasListStr, ",");
        String attrUseStr = WebUtils.getHTTPRequestParameter(req, "attrUse");
        int[] attrUse = MatrixArith.SS2I1(attrUseStr, ",");

        //开始抽取数据,建立矩阵
        long start = System.currentTimeMillis();
        MiningStream ms = WidgetDealer.session2Stream(sessionIDInfor,attrUse,parasList);
        ms.init();
        ms.process();
        //拟合矩阵完成
        sessionIDInfor.previewMining(ms);
        long finish = System.currentTimeMillis();
        // The prediction vector is only printed through dprint; it is not sent in the response.
        double[] res1 = ms.getAlg().outputPrediction();
        MatrixArith.dprint(res1);
        // Milliseconds are divided by 1000.0, so 2345 ms becomes the text "2.345".
        double totalTime = (finish - start) / 1000.0;
        String R3String = totalTime + "";

        //输出耗时(秒)
        WebUtils.printAsString(res , R3String);

        System.out.println("预览挖掘指令执行完毕");
    }
}
