/*
 * Handles the begin_mining command: it reads an int array of attribute indexes and a double array
 * of parameters from the request, then takes the session's preview widget and the first filter.
 * WidgetDealer turns these into a MiningStream, and init then process are run on it. Nothing is
 * written to the response.
 */
package com.fr.bi.web.action.mining;

import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.mining.arith.MatrixArith;
import com.fr.bi.mining.general.MiningStream;
import com.fr.bi.mining.general.WidgetDealer;
import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.bi.report.widget.BISumaryWidget;
import com.fr.bi.web.action3.BaseDesignAction;
import com.fr.json.JSONException;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 参数已经填写完毕，开始挖掘
 */
public class BeginMiningAction extends BaseDesignAction {
    private static String commandName = "begin_mining";

    @Override
    public String getCMD() {
        return commandName;
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws JSONException {

        // The session must be a design session, or this cast fails; both the widget and the filter
        // map are read from it.
        BIDesignSessionIDInfo sessionIDInfor = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(sessionIDInfo);
        //表名
        WebUtils.getHTTPRequestParameter(req, "tableName");
        int[] attrUse = MatrixArith.SS2I1(WebUtils.getHTTPRequestParameter(req, "attrUse"));
        double[] paras = MatrixArith.SS2D1(WebUtils.getHTTPRequestParameter(req, "paras"));
        BISumaryWidget widget = (BISumaryWidget) sessionIDInfor.getBIReport().getWidgetByName("挖掘数据预览");
        List<TargetFilter> filter = (List<TargetFilter>) sessionIDInfor.getFilterMap().get("筛选条件");
        // Only the first filter in the list is used, so an empty list throws here.
        MiningStream stream = WidgetDealer.fields2Stream(widget.getDimensions(), widget.getTargets(), filter.get(0), attrUse, paras);
        //开始计算
        stream.init();
        stream.process();
        System.out.println("begin_mining命令已执行");
    }

}
