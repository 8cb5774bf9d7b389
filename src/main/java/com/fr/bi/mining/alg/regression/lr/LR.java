/*
 * Fits and applies a linear model: mine solves least squares with the attribute at getPID() as
 * target and keeps rounded coefficients in model[0]. The coefficients follow the other attributes
 * in order, with the intercept last, and predict and deduce both evaluate that layout while
 * skipping the target position.
 */
package com.fr.bi.mining.alg.regression.lr;

import com.fr.bi.mining.alg.MiningAlg;
import com.fr.bi.mining.arith.MatrixArith;

/**
 * Linear regression model.
 */
public class LR extends MiningAlg {

    public LR() {
        super();
        name = "LR";
    }


    @Override
    public void mine() {
        model = new double[1][];
        double[][] inst = instancesT;
        int posPID = getPID();
        model[0] = LSQ.leastSquare(inst, posPID);
        model = MatrixArith.round(model);
    }

    @Override
    public void predict() {
        int posPID = getPID();
        prediction = new double[jLen];
        for (int j = 0; j < jLen; j++) {
            double value = 0;
            // Rows past the target shift by one, since model[0] has no slot for the target.
            for (int i = 0; i < iLen - 1; i++) {
                if (i < posPID) {
                    value += model[0][i] * instances[i][j];
                } else {
                    value += model[0][i] * instances[i + 1][j];
                }
            }
            value += model[0][iLen - 1];
            prediction[j] = value;
        }

        // A categorical target's predictions are clamped to the code range [0,
        // attrValues[0].size() - 1] before rounding.
        if (attrClass[getPID()] == 1) {
            double max = (double) attrValues[0].size() - 1;

            double min = (double) 0;
            for (int i = 0; i < jLen; i++) {
                if (prediction[i] > max) {
                    prediction[i] = max;
                }
                if (prediction[i] < min) {
                    prediction[i] = min;
                }
            }
        }
        prediction = MatrixArith.round(prediction);
    }

    @Override
    public double deduce(double[] instance) {
        int rangeP = attrUse.length;
        double value = 0;

        // The input needs one entry per attrUse element; otherwise a message is printed and 0
        // returned.
        if (instance == null || instance.length != rangeP) {
            System.out.println("错误，输入参数个数与模型参数个数不符");
            return 0;
        }

        for (int i = 0; i < rangeP; i++) {
            // Only attributes whose attrUse flag is 0 contribute.
            if (attrUse[i] == 0) {
                if (i < getPID()) {
                    value += model[0][i] * instance[i];
                } else {
                    value += model[0][i - 1] * instance[i];
                }
            }
        }
        // The index reduces to rangeP - 1, the intercept slot.
        value += model[0][rangeP - 1 + 1 - 1];
        return value;
    }
}
