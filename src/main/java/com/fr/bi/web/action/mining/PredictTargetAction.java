/*
 * Handles "predict_target" by parsing comma-separated input values and fetching the stream of the
 * mining table named by "tableName", which SaveMiningAction registers under that name. It places a
 * zero in the target column, adjusts year-like attributes, and lets the stream's algorithm deduce
 * the target. The completed row, the stream and a predicted flag are then stored in the session
 * for GetPredictionRowsAction to list later; nothing is written to the response.
 */
package com.fr.bi.web.action.mining;

import com.fr.bi.aconfig.BIDataSourceManager;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.mining.arith.MatrixArith;
import com.fr.bi.mining.general.MiningStream;
import com.fr.bi.web.action3.BaseDesignAction;
import com.fr.general.ComparatorUtils;
import com.fr.stable.ArrayUtils;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import java.util.LinkedList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PredictTargetAction extends BaseDesignAction {

    private static String PREDICT_TARGET_CMD = "predict_target";
    @Override
    public String getCMD() {
        return PREDICT_TARGET_CMD;
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws Exception {

        //加载相关参数信息
        BIDesignSessionIDInfo sessionIDInfor = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(sessionIDInfo);
        String inputDataStr = WebUtils.getHTTPRequestParameter(req, "causesInput");
        double[] inputData = MatrixArith.SS2D1(inputDataStr, ",");
        String tableName = WebUtils.getHTTPRequestParameter(req, "tableName");
        MiningStream ms = BIDataSourceManager.getInstance().getMiningTable(tableName).getStream();
        // This index is the position of the target value inside the input vector.
        final int targetIndex = ms.getPID();
        //目标列置0
        inputData = ArrayUtils.addAll(ArrayUtils.add(ArrayUtils.subarray(inputData, 0, targetIndex), 0.0), ArrayUtils.subarray(inputData, targetIndex + 1, inputData.length));
        //减去年份
        inputData = this.subtractYearFromAttrs(inputData, ms);
        // The deduced value overwrites the placeholder, so the stored row carries the prediction
        // in the target slot; the algorithm sees the inputs after the year subtraction.
        inputData[targetIndex] = ms.getAlg().deduce(inputData);
        //预测完成
        sessionIDInfor.setTargetPredicted(true);
        sessionIDInfor.setMiningStream(ms);
        sessionIDInfor.addPredictionRow(inputData);

        System.out.println("预测指标指令执行完毕");
    }


    /**
     * For each attribute i named "年份", or whose first stored value starts with a four-digit year,
     * this subtracts the number formed by that value's first four characters from inputData[i];
     * for example, first value "2015年" and input 2017 give 2. It changes and returns the same
     * array, and it expects at least aName.length inputs, a non-empty value list for every
     * attribute, and a first value of four or more characters for a "年份" attribute.
     */
    private double[] subtractYearFromAttrs(double[] inputData, MiningStream ms) {
        String[] aName = ms.getAttrNames();
        LinkedList<String>[] attrV = ms.getAttrValues();
        //减去年份
        for (int i = 0; i < aName.length; ++i) {
            if (ComparatorUtils.equals(aName[i], "年份") || isYearPrefixed(attrV[i].get(0))) {
                inputData[i] -= Double.parseDouble(attrV[i].get(0).substring(0, 4));
            }
        }
        return inputData;

    }

    /**
     * Returns true only when the string has at least four characters, the first four are digits,
     * and the fifth character, if any, is '年'; "2015" and "2015年3月" pass, while "201" and
     * "2015-03" fail.
     */
    private boolean isYearPrefixed(String date) {
        if (date.length() < 4) {
            return false;
        }
        for (int j = 0; j < 4 && j < date.length(); ++j) {
            if (!Character.isDigit(date.charAt(j))) {
                return false;
            }
        }
        if (date.length() > 4 && date.charAt(4) != '年') {
            return false;
        }
        return true;
    }

}
