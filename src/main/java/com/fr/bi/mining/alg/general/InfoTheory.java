/*
 * Computes entropy-based measures over attributes whose values are integer category codes held in
 * doubles, always with natural logarithms. Each measure first tallies values with the count
 * overloads and then passes the tallies to a ByCount method, so callers that already hold tallies
 * can skip counting. calcMaxGainRatio reuses those ByCount methods while sweeping a sorted
 * attribute, moving one element at a time from the right-side class tallies to the left-side ones
 * instead of recounting at each split.
 */
package com.fr.bi.mining.alg.general;

import com.fr.bi.mining.arith.MatrixArith;

public class InfoTheory {

    private InfoTheory() {
    }

    /**
     * Each value is truncated to an int and used as an index, so values must lie in [0, dimen1);
     * for {0,2,2} with dimen1 3 the result is {1,0,2}.
     */
    public static double[] count(double[] inputDarray, int dimen1) {
        int len = inputDarray.length;
        double[] counts = new double[dimen1];
        for (int i = 0; i < len; i++) {
            counts[(int) inputDarray[i]]++;
        }
        return counts;
    }

    /**
     * Cell [a][b] counts positions where dArray1 holds a and dArray2 holds b; both arrays are read
     * up to the length of dArray1.
     */
    public static double[][] count(double[] dArray1, double[] dArray2, int dimen1, int dimen2) {
        int len = dArray1.length;
        double[][] counts = new double[dimen1][dimen2];
        for (int i = 0; i < len; i++) {
            counts[(int) dArray1[i]][(int) dArray2[i]]++;
        }
        return counts;
    }


    public static double calcEntropy(double[] dArray, int dimen) {
        int m = dArray.length;
        double[] counts = count(dArray, dimen);
        return calcEntropyByCount(counts, m);
    }

    /**
     * m turns counts into frequencies, and zero counts are skipped so 0·ln 0 counts as 0; counts
     * {1,0,2} with m 3 give -(1/3·ln 1/3 + 2/3·ln 2/3) ≈ 0.637.
     */
    public static double calcEntropyByCount(double[] dCounts, int m) {
        double entrop = 0;
        double freq;

        for (double dCount : dCounts) {
            freq = dCount / m;
            if (freq > 0) {
                entrop -= freq * Math.log(freq);
            }
        }

        return entrop;
    }

    public static double calcCondEntropy(double[] dArray1, double[] dArray2, int dimen1, int dimen2) {
        int m = dArray1.length;
        double[][] counts = count(dArray1, dArray2, dimen1, dimen2);
        double[] dCounts1 = count(dArray1, dimen1);
        return calcCondEntropyByCount(counts, dCounts1, m);
    }

    /**
     * Computes -Σ p(x,y)·ln p(y|x), with rows of dCounts indexed by the first variable and
     * dCounts1 holding the row totals; an empty row gives 0/0 = NaN, which fails the > 0 test and
     * is skipped.
     */
    public static double calcCondEntropyByCount(double[][] dCounts, double[] dCounts1, int m) {
        double entrop = 0;
        double freq;
        double freq1;
        int rows = dCounts.length;
        int cols = dCounts[0].length;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                freq = dCounts[i][j] / m;
                freq1 = dCounts[i][j] / dCounts1[i];
                if (freq > 0 && freq1 > 0) {
                    entrop -= freq * Math.log(freq1);
                }
            }
        }

        return entrop;
    }

    //增益率
    public static double calcGainRatio(double[] dArray1, double[] dArray2, int dimen1, int dimen2) {
        // The result is the gain H(Y) - H(Y|X) divided by H(X); 0 comes back early when
        // MatrixArith.countFind on the dArray1 tallies gives 1 or less, and also when H(X) is 0.
        int m = dArray1.length;
        double logicalZoomEntrop = 0.0;
        double[] dArr = count(dArray1, dimen1);
        int nCount = MatrixArith.countFind(dArr);
        if (nCount <= 1) {
            return 0;
        }

        double[] dArr2 = count(dArray2, dimen2);
        double[][] counts = count(dArray1, dArray2, dimen1, dimen2);
        double entropyX = calcEntropyByCount(dArr, m);
        double entropyY = calcEntropyByCount(dArr2, m);
        double condiEntropyYX = calcCondEntropyByCount(counts, dArr, m);
        if (entropyX > 0) {
            logicalZoomEntrop = (entropyY - condiEntropyYX) / (entropyX);
        }

        return logicalZoomEntrop;
    }

    //找最大增益率
    public static double[] calcMaxGainRatio(double[] dArray1, double[] dArray2, int nClass2) {
        int nLen = dArray1.length;
        // The rest of the method reads row 0 as the sorted attribute values and row 1 as the class
        // codes that moved with them.
        double[][] doubleMatrix = MatrixArith.dquickSort(new double[][]{dArray1, dArray2}, 0);

        boolean[] flags = new boolean[nLen];
        double m = 0;
        // A split is allowed after index k only where the next value differs, so equal values
        // never fall on both sides; sorted {1,1,2,3} marks k = 1 and 2, giving m = 2.
        for (int k = 0; k < nLen - 1; k++) {
            if (doubleMatrix[0][k] != doubleMatrix[0][k + 1]) {
                m++;
                flags[k] = true;
            }
        }
        if (m == 0) {
            return new double[]{0, 0, 0};//增益率，分裂位置，分裂值
        }

        // Each candidate's gain is reduced by ln(m)/nLen, penalising attributes that offer many
        // split points.
        double logM = Math.log(m) / nLen;

        double[] gainRatioArray = new double[nLen];

        double dMaxGainRatio = -1;
        int nPos = 0;

        // Sizes of the left and right sides; all elements start on the right, and class tallies
        // per side follow in dCounts1, with row 0 for the left side and row 1 for the right.
        double[] dCounts = new double[]{0, nLen};

        double[] counts1 = count(doubleMatrix[1], nClass2);
        double entropX = calcEntropyByCount(counts1, nLen);

        double[][] dCounts1 = new double[2][nClass2];

        for (int j = 0; j < nClass2; j++) {
            dCounts1[1][j] = counts1[j];
        }
        for (int k = 0; k < nLen - 1; k++) {
            dCounts[0]++;
            dCounts[1]--;
            dCounts1[0][(int) doubleMatrix[1][k]]++;
            dCounts1[1][(int) doubleMatrix[1][k]]--;
            if (flags[k]) {
                double condiEntropYX = calcCondEntropyByCount(dCounts1, dCounts, nLen);
                gainRatioArray[k] = entropX - condiEntropYX - logM;

                // Using >= lets the later boundary win a tie.
                if (gainRatioArray[k] >= dMaxGainRatio) {
                    dMaxGainRatio = gainRatioArray[k];
                    nPos = k;
                }
            }
        }
        // The chosen split's side sizes are rebuilt so that the best gain can be divided by the
        // entropy of the split itself; the result is {ratio, index of the last left element, its
        // value}.
        dCounts[0] = nPos + 1;
        dCounts[1] = nLen - dCounts[0];
        double nElm = calcEntropyByCount(dCounts, nLen);
        return new double[]{dMaxGainRatio / nElm, nPos, doubleMatrix[0][nPos]};

    }

}
