/*
 * Contract for engine executors that build a CBCell grid, which may fail on privileges, and expose
 * a result node of type T.
 */
package com.fr.bi.cube.engine.report.sumary;

import com.fr.bi.cube.engine.exception.NoneAccessablePrivilegeException;
import com.fr.bi.cube.engine.report.CBCell;

public interface BIEngineExecutor<T> {
    public static final String NONEVALUE = "--";

    CBCell[][] createCellElement() throws NoneAccessablePrivilegeException;

    T getCubeNode();
}
