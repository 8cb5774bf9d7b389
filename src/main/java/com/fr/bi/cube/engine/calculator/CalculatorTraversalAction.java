/*
 * Base for single-row traversal actions that accumulate a double sum, starting from zero, and
 * expose a computed result.
 */
package com.fr.bi.cube.engine.calculator;

import com.fr.bi.cube.engine.index.SingleRowTraversalAction;

public abstract class CalculatorTraversalAction implements SingleRowTraversalAction{
    protected double sum;

    public CalculatorTraversalAction(){
        setSum(0);
    }

    public abstract double getCalculatorValue();

    public void setSum(double sum){
        this.sum = sum;
    }
}
