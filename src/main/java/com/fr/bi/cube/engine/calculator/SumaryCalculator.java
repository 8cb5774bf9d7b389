/*
 * Runs one summary computation as a Callable task: call asks the target key to compute over the
 * cube table into the summary container. It then clears all three references and returns null.
 */
package com.fr.bi.cube.engine.calculator;

import com.fr.bi.cube.engine.calculator.key.BITargetKey;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.result.SumaryContainer;

import java.util.concurrent.Callable;

/**
 * 汇总计算。
 */
public class SumaryCalculator implements Callable<Object> {

    protected CubeTable index;
    protected BITargetKey key;
    protected volatile SumaryContainer node;

    public SumaryCalculator(CubeTable index, BITargetKey key, SumaryContainer node) {
        this.index = index;
        this.key = key;
        this.node = node;
    }

    @Override
    public Object call() {
        key.doCalculator(index, node);
        release();
        return null;
    }

    public void release() {
        this.index = null;
        this.node = null;
        this.key = null;
    }
}
