/*
 * Computes a formula target from other targets. The expression is a sequence of blocks, each
 * either literal formula text or a reference resolved through targetMap to another target's key.
 * Each entry point turns the blocks into a formula string starting with "=", substituting numbers
 * for references, and evaluates it with one shared Calculator. The tree variants store the result
 * on a node and its descendants, while the collection variants ask each referenced key to
 * aggregate the collection first and return the evaluated number.
 */
package com.fr.bi.cube.engine.calculator.key.cal;

import com.fr.bi.cube.engine.calculator.key.BITargetKey;
import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.result.CrossNode;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.report.data.target.cal.BIFormulaCalculateTarget.Block;
import com.fr.general.ComparatorUtils;
import com.fr.script.Calculator;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class BIFormulaCalculatorTargetKey extends BICalculatorTargetKey {
    private static final long serialVersionUID = -1378991198704429207L;
    /**
     * Formula pieces in order; target blocks hold a name looked up in targetMap, and other blocks
     * are appended verbatim.
     */
    private Block[] expression;
    /**
     * Static, so every instance evaluates through the same Calculator object.
     */
    private static Calculator calculator = Calculator.createCalculator();


    public BIFormulaCalculatorTargetKey(Block[] expression, String targetName, Map dimensionMap) {
        super(targetName, dimensionMap);
        this.expression = expression;
    }

    @Override
    public int getSumaryType() {
        return 0;
    }


    @Override
    public boolean isAllFieldsReady(Set<TargetGettingKey> dimensionMap) {
        // Ready only when every target block resolves through targetMap and the resolved key is
        // already in the given set; literal blocks never affect readiness, so an expression with
        // no target blocks is always ready.
        int n = expression.length;
        for (int i = 0; i < n; i++) {
            Block block = expression[i];
            if(block.isTarget()){
                Object key = this.targetMap.get(block.getValue());
                if(key == null){
                    return false;
                }
                if(!dimensionMap.contains(key)){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the formula for a row node: for blocks [target A, text "*2"] with A's summary 3, the
     * result is "=3.0*2"; an unmapped name or a missing or non-numeric summary contributes 0.
     */
    private String createCalculatorFormulaContent(Node node){
        StringBuffer calculatorFormulaContent = new StringBuffer();
        calculatorFormulaContent.append("=");
        int n = expression.length;
        for (int i = 0; i < n; i++) {
            Block block = expression[i];
            if(block.isTarget()){
                Object key = this.targetMap.get(block.getValue());
                if(key == null){
                    calculatorFormulaContent.append(0);
                } else {
                    Object obj = node.getSumaryValue(key);
                    if(obj instanceof Number){
                        calculatorFormulaContent.append(((Number)obj).doubleValue());
                    } else {
                        calculatorFormulaContent.append(0);
                    }
                }
            } else {
                calculatorFormulaContent.append(block.getValue());
            }
        }
        return calculatorFormulaContent.toString();
    }

    /**
     * Evaluates this node's formula and stores the result under createTargetKey(), then recurses
     * into every child so the whole subtree gets its own value.
     */
    @Override
    public void calCalculateTarget(Node node) {
        Object newValue = null;
        //根据表达式进行公式计算
        String formulaContent = this.createCalculatorFormulaContent(node);
        if (formulaContent != null) {
            // Any evaluation error is swallowed, leaving this node without a stored value while
            // its children are still processed.
            try {
                newValue = calculator.evalValue(formulaContent);
                node.setSumaryValue(this.createTargetKey(), newValue);
            } catch (Throwable e) {
            }
        }
        int n = node.getChildLength();
        for (int i = 0; i < n; i++) {
            this.calCalculateTarget(node.getChild(i));
        }
    }

    /**
     * Cross-node version: same formula and storage, but the recursion walks only left children,
     * passing rowKey along unchanged.
     */
    @Override
    public void calCalculateTarget(CrossNode node, TargetGettingKey rowKey) {
        Object newValue = null;
        //根据表达式进行公式计算
        String formulaContent = this.createCalculatorFormulaContent(node);
        if (formulaContent != null) {
            try {
                newValue = calculator.evalValue(formulaContent);
                node.setSumaryValue(this.createTargetKey(), newValue);
            } catch (Throwable e) {
            }
        }
        int n = node.getLeftChildLength();
        for (int i = 0; i < n; i++) {
            this.calCalculateTarget(node.getLeftChild(i), rowKey);
        }
    }

    /**
     * Same substitution rules as the row-node builder, reading summaries from the cross node.
     */
    private String createCalculatorFormulaContent(CrossNode node){
        StringBuffer calculatorFormulaContent = new StringBuffer();
        calculatorFormulaContent.append("=");
        int n = expression.length;
        for (int i = 0; i < n; i++) {
            Block block = expression[i];
            if(block.isTarget()){
                Object key = this.targetMap.get(block.getValue());
                if(key == null){
                    calculatorFormulaContent.append(0);
                } else {
                    Object obj = node.getSumaryValue(key);
                    if(obj instanceof Number){
                        calculatorFormulaContent.append(((Number) obj).doubleValue());
                    } else {
                        calculatorFormulaContent.append(0);
                    }
                }
            } else {
                calculatorFormulaContent.append(block.getValue());
            }
        }
        return calculatorFormulaContent.toString();
    }

    /**
     * Mixes the superclass hash with a hash of the expression blocks, matching equals, which also
     * compares both.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + CubeEngineUtils.hashObjects(this.expression);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match is required, so a subclass instance never equals this one; the
        // expression is checked before the superclass fields.
        if (getClass() != obj.getClass())
            return false;
        BIFormulaCalculatorTargetKey other = (BIFormulaCalculatorTargetKey) obj;
        if (!ComparatorUtils.equals(this.expression, other.expression))
            return false;
        return super.equals(obj);
    }

    /**
     * Aggregates col per referenced target and evaluates the formula. Each target block's key runs
     * its own calculateChildNodes over col, and a null becomes 0: with A summing to 5 and blocks
     * [A, "+", B] where B is unmapped, the string is "=5.0+0". An evaluation error or a
     * non-numeric result returns null.
     */
    @Override
    public  Double calculateChildNodes(TargetGettingKey key, Collection col){
        Object value = null;
        StringBuffer sb = new StringBuffer();
        sb.append("=");
        int len = this.expression.length;
        for(int i = 0; i < len; i++){
            Block block = this.expression[i];
            if(block.isTarget()){
                TargetGettingKey target = (TargetGettingKey) this.targetMap.get(block.getValue());
                if(target == null){
                    sb.append(0);
                } else {
                    BITargetKey targetKey = target.getTargetKey();
                    // A referenced formula key recurses through its own blocks here, so nested
                    // formulas are resolved depth first.
                    Double number = targetKey.calculateChildNodes(target, col);
                    if (number == null){
                        number = new Double(0);
                    }
                    sb.append(number.doubleValue());
                }

            } else {
                sb.append(block.getValue());
            }
        }
        try {
            value = calculator.evalValue(sb.toString());
        }catch (Throwable e){
            //计算出错时忽略，返回null
        }
        // Any Number result is widened to Double; other types, including the null left by a caught
        // error, return null.
        if(value instanceof Number) {
            return new Double(((Number)value).doubleValue());
        }
        return null;
    }

    /**
     * Same as calculateChildNodes with a key, but each reference is aggregated with
     * calculateChildNodesOnce.
     */
    @Override
    public  Double calculateChildNodesOnce(TargetGettingKey key, Collection col){
        Object value = null;
        StringBuffer sb = new StringBuffer();
        sb.append("=");
        int len = this.expression.length;
        for(int i = 0; i < len; i++){
            Block block = this.expression[i];
            if(block.isTarget()){
                TargetGettingKey target = (TargetGettingKey) this.targetMap.get(block.getValue());
                if(target == null){
                    sb.append(0);
                } else {
                    BITargetKey targetKey = target.getTargetKey();
                    Double number = targetKey.calculateChildNodesOnce(target, col);
                    if (number == null){
                        number = new Double(0);
                    }
                    sb.append(number.doubleValue());
                }

            } else {
                sb.append(block.getValue());
            }
        }
        try {
            value = calculator.evalValue(sb.toString());
        }catch (Throwable e){
            //计算出错时忽略，返回null
        }
        if(value instanceof Number){
            return new Double(((Number)value).doubleValue());
        }
        return null;
    }

    /**
     * Keyless variant: each referenced key aggregates col through its own one-argument
     * calculateChildNodes before the formula is evaluated.
     */
    @Override
    public  Double calculateChildNodes(Collection col){
        Object value = null;
        StringBuffer sb = new StringBuffer();
        sb.append("=");
        int len = this.expression.length;
        for(int i = 0; i < len; i++){
            Block block = this.expression[i];
            if(block.isTarget()){
                TargetGettingKey target = (TargetGettingKey) this.targetMap.get(block.getValue());
                if(target == null){
                    sb.append(0);
                } else {
                    BITargetKey targetKey = target.getTargetKey();
                    Double number = targetKey.calculateChildNodes(col);
                    if (number == null){
                        number = new Double(0);
                    }
                    sb.append(number.doubleValue());
                }

            } else {
                sb.append(block.getValue());
            }
        }
        try {
            value = calculator.evalValue(sb.toString());
        }catch (Throwable e){
            //计算出错时忽略，返回null
        }
        if(value instanceof Number){
            return new Double(((Number)value).doubleValue());
        }
        return null;
    }
}
