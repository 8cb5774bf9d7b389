// Stand-in for the host platform's renderer: resolves a cell range of a formula against a grid (the stand-in ranges name no cells, so there is no value).
package com.fr.report.core;

import com.fr.report.elementcase.ElementCase;
import com.fr.stable.script.ColumnRowRange;

public class SimpleColumnRowNameSpace {

    public static Object resolveColumnRowRange(ColumnRowRange range, ElementCase elementCase) {
        return null;
    }
}
