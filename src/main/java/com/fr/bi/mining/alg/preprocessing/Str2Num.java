/*
 * Converts a string table with one row per attribute and one column per instance into doubles.
 * Rows with attrClass 0 are parsed as numbers, other rows are coded by first appearance, and each
 * coded row's distinct strings are kept in attrValues.
 */
package com.fr.bi.mining.alg.preprocessing;

import com.fr.bi.mining.alg.PreAlg;

import java.util.LinkedList;
import java.util.List;

/*
 *将字符型变量转换成数值型
 */
public class Str2Num extends PreAlg {
    private String[][] attrValues;

    @Override
    public void inputTwoDTable(String[][] instances, int[] attrClass) {
        iLen = instances.length;
        jLen = instances[0].length;
        this.instances = new double[iLen][jLen];
        attrValues = new String[iLen][];

        for (int i = 0; i < iLen; i++) {
            if (attrClass[i] == 0) {
                double[] dArr = new double[jLen];
                for (int j = 0; j < jLen; j++) {
                    // Text that is not a number makes parseDouble throw NumberFormatException.
                    dArr[j] = Double.parseDouble((instances[i][j]));
                }
                inputAttr(dArr, i);
            } else {
                inputAttr(instances[i], i);
            }
        }
    }

    public void inputAttr(double[] value, int i) {
        // The given array itself becomes the row.
        this.instances[i] = value;
        jLen = value.length;
    }

    /**
     * Codes follow first appearance, so {"b","a","b"} becomes {0,1,0} with attrValues {"b","a"}.
     * The row and attrValues must already be allocated by inputTwoDTable, and numeric rows leave
     * their attrValues entry null.
     */
    public void inputAttr(String[] value, int i) {
        jLen = value.length;
        List<String> list = new LinkedList<String>();

        for (int j = 0; j < jLen; j++) {
            if (list.contains(value[j])) {
                instances[i][j] = list.indexOf(value[j]);
            } else {
                list.add(value[j]);
                instances[i][j] = list.indexOf(value[j]);
            }
        }
        attrValues[i] = new String[list.size()];
        for (int jj = 0; jj < list.size(); jj++) {
            attrValues[i][jj] = list.get(jj);
        }
    }

    public String[][] getAttrValues() {
        return attrValues;
    }
}
