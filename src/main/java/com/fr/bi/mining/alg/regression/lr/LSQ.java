/*
 * Fits ordinary least squares by building the normal equations XᵀX·β = Xᵀy with a constant column
 * and solving them in place by Cholesky factorisation. leastSquare lays out the flat rank×rank
 * matrix and the right-hand side, and choleskyDecompose overwrites both. The right-hand array
 * comes back as the coefficients, predictors first and intercept last.
 */
package com.fr.bi.mining.alg.regression.lr;

/**
 * 最小二乘法，返回模型参数的数组
 */
public class LSQ {

    //最小二乘法
    public static double[] leastSquare(double[][] inst, int posPID) {

        // inst has one row per attribute and one column per point, and the target row is dropped
        // from x; with 3 rows and posPID 1, x is {inst[0], inst[2]}.
        int vlen = inst.length - 1;
        int npts = inst[0].length;
        double[][] x = new double[vlen][];
        for (int i = 0; i < vlen; i++) {
            if (i < posPID) {
                x[i] = inst[i];
            } else {
                x[i] = inst[i + 1];
            }
        }
        double[] y = inst[posPID];


        double[] beta = new double[vlen + 1];
        double[] res = new double[4];
        double[] sd = new double[vlen];

        double[] tmp1;

        double rmse;
        double corr;

        double[] xtx = new double[(vlen + 1) * (vlen + 1)];

        //回归常量数据处理
        int rank = vlen + 1;
        tmp1 = xtx;

        // Row-major, with the constant column last: the corner cell holds the point count, the
        // last row and column hold each predictor's sum, and the upper block holds cross products,
        // written to both mirrored cells.
        int offset = rank * rank;
        tmp1[offset - 1] = npts;
        offset = vlen * rank;
        for (int j = 0; j <= vlen - 1; j++) {
            double mtmp = 0;
            for (int k = 0; k <= npts - 1; k++) {
                mtmp += x[j][k];
            }
            tmp1[offset + j] = mtmp;
            tmp1[j * rank + vlen] = mtmp;
        }
        for (int i = 0; i <= vlen - 1; i++) {
            for (int j = i; j <= vlen - 1; j++) {
                double mtmp1 = 0;
                for (int k = 0; k <= npts - 1; k++) {
                    mtmp1 += x[i][k] * x[j][k];
                }
                tmp1[j * rank + i] = mtmp1;
                tmp1[i * rank + j] = mtmp1;
            }
        }

        //xty 计算
        beta[vlen] = 0.0;
        // Xᵀy uses the same order, with Σy in the last slot; the solve later overwrites beta with
        // the coefficients.
        for (int j = 0; j <= npts - 1; j++) {
            beta[vlen] += y[j];
        }
        for (int i = 0; i <= vlen - 1; i++) {
            beta[i] = 0.0;
            for (int j = 0; j <= npts - 1; j++) {
                beta[i] += x[i][j] * y[j];
            }
        }

        // A pivot that is zero, negative or too small to change 1.0 aborts the fit, as can happen
        // when a predictor is constant or collinear with others.
        if (choleskyDecompose(tmp1, rank, 1, beta) < 0) {
            throw new ArithmeticException("LR算法错误：增广矩阵非法");
        }

        double mean = 0;
        for (int i = 0; i <= npts - 1; i++) {
            mean = mean + y[i] / npts;
        }

        double ssr = 0;
        double tss = 0;
        double exp = 0;
        for (int i = 0; i <= npts - 1; i++) {
            double est = beta[vlen];
            for (int j = 0; j <= vlen - 1; j++) {
                est += beta[j] * x[j][i];
            }

            ssr += (y[i] - est) * (y[i] - est);
            tss += (y[i] - mean) * (y[i] - mean);
            exp += (mean - est) * (mean - est);
        }
        rmse = Math.sqrt(ssr / npts);
        corr = Math.sqrt(1.0 - ssr / tss);

        for (int i = 0; i <= vlen - 1; i++) {
            double ssrPartial = 0.0;
            for (int j = 0; j <= npts - 1; j++) {
                double est = beta[vlen];
                for (int k = 0; k <= vlen - 1; k++) {
                    if (k != i) {
                        est += beta[k] * x[k][j];
                    }
                }
                ssrPartial += (y[j] - est) * (y[j] - est);
            }
            sd[i] = Math.sqrt((1.0 - (ssr / ssrPartial)));
        }

        res[0] = ssr;
        res[1] = rmse;
        res[2] = corr;
        res[3] = exp;
        return beta;
    }

    /**
     * Factors the symmetric matrix as UᵀU, writing upper-triangular U[r][c] at a[r*rank + c], then
     * solves Uᵀz = b forward and Ux = z backward, leaving x in b. b holds nrhs columns at row*nrhs
     * + column, and the method returns 2 on success or -2 on a bad pivot. For 4x = 8, a becomes 2,
     * the forward step gives 4 and the back step gives x = 2.
     */
    private static int choleskyDecompose(double[] a, int rank, int nrhs, double[] b) {
        int retCode = 2;
        int posa0;
        int posb0;

        // Adding 1.0 treats a pivot too small to change 1.0 as zero; such a pivot or a negative
        // one means the matrix is not positive definite.
        if ((a[0] + 1.0) == 1.0 || a[0] < 0.0) {
            System.out.println("LR算法错误：增广矩阵非法\n");
            return -2;
        }
        a[0] = Math.sqrt(a[0]);
        // U's first row is the input's first row divided by the root of the first pivot.
        for (int index = 1; index <= rank - 1; index++) {
            a[index] = a[index] / a[0];
        }
        for (int col = 1; col <= rank - 1; col++) {
            posa0 = col * rank + col;
            // Each diagonal entry subtracts the squares of the U entries above it in its column
            // before taking the root.
            for (int flag = 1; flag <= col; flag++) {
                int posRow = (flag - 1) * rank + col;
                a[posa0] = a[posa0] - a[posRow] * a[posRow];
            }
            if ((a[posa0] + 1.0) == 1.0 || a[posa0] < 0.0) {
                System.out.println("LR算法错误：增广矩阵非法\n");
                return -2;
            }
            a[posa0] = Math.sqrt(a[posa0]);
            if (col != rank - 1) {
                // Each entry right of the diagonal subtracts the dot product of the two columns
                // above it, then is divided by the new pivot.
                for (int posCol = col + 1; posCol <= rank - 1; posCol++) {
                    int posRow = col * rank + posCol;
                    for (int flag = 1; flag <= col; flag++) {
                        a[posRow] = a[posRow] - a[(flag - 1) * rank + col] * a[(flag - 1) * rank + posCol];
                    }

                    a[posRow] = a[posRow] / a[posa0];
                }
            }
        }


        // Forward substitution against Uᵀ, reading column intc of U above the diagonal.
        for (int i = 0; i <= nrhs - 1; i++) {
            b[i] = b[i] / a[0];
            for (int intc = 1; intc <= rank - 1; intc++) {
                posa0 = intc * rank + intc;
                posb0 = intc * nrhs + i;
                for (int flag = 1; flag <= intc; flag++) {
                    b[posb0] = b[posb0] - a[(flag - 1) * rank + intc] * b[(flag - 1) * nrhs + i];
                }
                b[posb0] = b[posb0] / a[posa0];
            }
        }

        // Back substitution against U, from the last row upward.
        for (int i = 0; i <= nrhs - 1; i++) {
            b[(rank - 1) * nrhs + i] = b[(rank - 1) * nrhs + i] / a[rank * rank - 1];
            for (int j = rank - 1; j >= 1; j--) {
                posb0 = (j - 1) * nrhs + i;
                for (int k = j; k <= rank - 1; k++) {
                    b[posb0] = b[posb0] - a[(j - 1) * rank + k] * b[k * nrhs + i];
                }
                b[posb0] = b[posb0] / a[(j - 1) * rank + j - 1];
            }
        }
        return retCode;
    }
}
