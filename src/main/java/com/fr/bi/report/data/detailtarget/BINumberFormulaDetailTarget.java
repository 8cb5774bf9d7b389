/*
 * Computes a detail column per row from an arithmetic expression over other columns. The
 * expression is a sequence of blocks: a target block names another column whose row value is
 * substituted, and any other block is copied as literal text. The supplied Calculator then
 * evaluates the resulting formula string. There is no cube column, grouping, comparator or table,
 * and callers are asked to wait until every referenced value is present.
 */
package com.fr.bi.report.data.detailtarget;

import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.index.collection.CubeIndexGetter;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BITableKey;
import com.fr.bi.report.data.target.cal.BIFormulaCalculateTarget;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.script.Calculator;
import com.fr.stable.UtilEvalError;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

public class BINumberFormulaDetailTarget extends BIDimensionDetailStyleTarget implements BIDetailTarget {
    /**
     * Set only when the JSON holds an "expression" array, and the methods that walk it expect it
     * to be set.
     */
    private BIFormulaCalculateTarget.Block[] expression;
    /**
     * Defaults to 3; this class creates no comparator for any sort type.
     */
    private int sortType = 3;

    @Override
    public void parseJSON(JSONObject jo, long userId) throws Exception {
        super.parseJSON(jo, userId);
        if(jo.has("expression")){
            JSONArray jsonArray = jo.getJSONArray("expression");
            int len = jsonArray.length();
            expression = new BIFormulaCalculateTarget.Block[len];
            for(int i=0;i<len;i++){
                expression[i] = new BIFormulaCalculateTarget.Block();
                expression[i].parseJSON(jsonArray.getJSONObject(i));
            }
        }
    }

    @Override
    public boolean useGroup() {
        return false;
    }

    @Override
    public void clearGroup() {

    }

    @Override
    public ColumnKey createSumaryKey() {
        return null;
    }

    @Override
    public Object createDetailValue(ColumnKey ck, Integer p, Map<String, Object> row, Calculator c) {
        try {
            // An evaluation error is printed and the value becomes null.
            return c.eval(createCalculatorFormula(row));
        } catch (UtilEvalError utilEvalError) {
            utilEvalError.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the formula text. For example, blocks for target "a", text "*" and text "2" with a =
     * 3 give "=3.0*2"; a missing or non-numeric value for a is written as 0, giving "=0*2".
     */
    private String createCalculatorFormula(Map<String, Object> row) {
        StringBuffer sb = new StringBuffer().append("=");
        for(int i = 0,len=expression.length;i < len;i++){
            BIFormulaCalculateTarget.Block block = expression[i];
            if(block.isTarget()){
                Object obj = row.get(block.getValue());
                if(obj instanceof Number){
                    sb.append(((Number) obj).doubleValue());
                }else {
                    sb.append(0);
                }
            }else {
                sb.append(block.getValue());
            }
        }
        return sb.toString();
    }

    @Override
    public void calculateUsedRelations(Set<ColumnFieldKey> set) {

    }

    @Override
    public int getSortType() {
        return sortType;
    }

    @Override
    public Comparator createCompactor() {
        return null;
    }

    @Override
    public BITableKey getTable() {
        return null;
    }

    @Override
    public boolean isCalculateTarget() {
        return true;
    }

    @Override
    public void createViewDimentions(ArrayList<String> dimsList, BIDetailTarget[] allDims) {
        if (!dimsList.contains(getName())) {
            dimsList.add(getName());
        }
        // Referenced columns are added as well, recursing through their own createViewDimentions
        // so that a formula over another formula pulls in that formula's inputs too.
        for (int i = 0; i < expression.length; i++) {
            if (expression[i].isTarget()) {
                BIDetailTarget dim = CubeEngineUtils.findDimensionByName(expression[i].getValue(), allDims);
                if (dim != null) {
                    dim.createViewDimentions(dimsList,allDims);
                }
            }
        }
    }

    @Override
    public boolean isReady4Calculate(Map<String, Object> gv) {
        boolean r = true;
        // Any target block whose value is null in gv makes the result false; the loop runs through
        // every block without stopping early.
        for (int i = 0; i < expression.length; i++) {
            if (expression[i].isTarget()) {
                if (gv.get(expression[i].getValue())==null) {
                    r = false;
                }
            }
        }
        return r;
    }

    @Override
    public CubeIndexGetter createGroupValueMapGetter(BITableKey key) {
        return null;
    }

    @Override
    public Object createShowValue(Map<String, Object> row) {
        return row.get(getName());
    }
}
