// Stand-in for the host platform's renderer: reads the frozen-size flags of a result block.
package com.fr.report.poly;

import com.fr.report.block.ResultBlock;

public class PolyCoreUtils {

    public static boolean isFreezeWidth(ResultBlock block) {
        return block.getBlockAttr() != null && block.getBlockAttr().isFreezeWidth();
    }

    public static boolean isFreezeHeight(ResultBlock block) {
        return block.getBlockAttr() != null && block.getBlockAttr().isFreezeHeight();
    }
}
