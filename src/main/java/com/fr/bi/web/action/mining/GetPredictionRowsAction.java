/*
 * Serves the "get_prediction_rows" command by reading the per-row string maps and number maps kept
 * in the design session. It flattens each row into one space-separated string and writes all rows
 * to the response through MatrixArith.S2SS with ";" as the separator.
 */
package com.fr.bi.web.action.mining;

import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.mining.arith.MatrixArith;
import com.fr.bi.web.action3.BaseDesignAction;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetPredictionRowsAction extends BaseDesignAction {

    private static String GET_PREDICTION_ROWS_CMD = "get_prediction_rows";
    @Override
    public String getCMD() {
        return GET_PREDICTION_ROWS_CMD;
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws Exception {
        //加载相关参数信息
        BIDesignSessionIDInfo sessionIDInfor = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(sessionIDInfo);

        LinkedList<HashMap<String,String>> strings = sessionIDInfor.getStringMaps();
        LinkedList<HashMap<String,Double>> numbers = sessionIDInfor.getNumberMaps();

        // There is one output string per entry in the string-map list, and the number list is read
        // with the same index i, so it must hold at least as many entries or numbers.get(i) throws
        // IndexOutOfBoundsException.
        String[] res2 = new String[strings.size()];
        for (int i = 0; i < strings.size(); ++i){
            res2[i] = "";
            // String values come first and numbers second, each followed by a space, so a row
            // holding "A" and 2.5 becomes "A 2.5 " with a trailing space; within each group the
            // order is the HashMap's iteration order, not insertion order.
            for (Iterator it = strings.get(i).values().iterator(); it.hasNext();){
                res2[i] += it.next();
                res2[i] += " ";
            }
            for (Iterator it = numbers.get(i).values().iterator(); it.hasNext();){
                // String.valueOf on a Double gives Java's double text, so 3 is written as "3.0".
                res2[i] += String.valueOf(it.next());
                res2[i] += " ";
            }
        }


        //输出预测行
        WebUtils.printAsString(res,MatrixArith.S2SS(res2,";"));

        System.out.println("刷新预测行指令执行完毕");
    }
}
