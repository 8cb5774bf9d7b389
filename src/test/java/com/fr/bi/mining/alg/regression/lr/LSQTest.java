/*
 * Checks that least squares with target row 1 recovers the exact fit y = 2*x1 - 3*x2 + 1, returned
 * as x1's coefficient, x2's coefficient, then the constant.
 */
package com.fr.bi.mining.alg.regression.lr;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class LSQTest {

    @Test
    public void fitsTheLineThroughTheTargetRow() {
        // rows: x1, target y = 2*x1 - 3*x2 + 1, x2
        double[][] inst = {
                {1, 2, 3, 4, 5, 6},
                {0, 0, 0, 0, 0, 0},
                {1, 0, 2, 1, 3, 0}};
        for (int j = 0; j < 6; j++) {
            // For j = 2: x1 = 3 and x2 = 2, so y = 6 - 6 + 1 = 1.
            inst[1][j] = 2 * inst[0][j] - 3 * inst[2][j] + 1;
        }
        assertArrayEquals(new double[]{2, -3, 1}, LSQ.leastSquare(inst, 1), 1e-6);
    }
}
