// Stand-in for the host platform's renderer: executes one template block into a result block (expand first, then build the result).
package com.fr.report.core.sheet;

import com.fr.report.block.ResultBlock;
import com.fr.stable.Actor;

import java.io.Serializable;
import java.util.Map;

public abstract class SheetExecuter implements Serializable {
    protected Map parameterMap;

    protected SheetExecuter(Map parameterMap) {
        this.parameterMap = parameterMap;
    }

    /**
     * Returns the start time that execute4Poly takes.
     */
    public long execute4Expand(Actor actor) {
        return System.currentTimeMillis();
    }

    public abstract ResultBlock execute4Poly(Actor actor, long startTime);
}
