package com.fr.bi.cube.engine.index;

/**
 * 遍历索引时可以中断的执行方法
 *
 */
public interface BrokenTraversalAction {
    /**
     * Called once per set row in ascending order; returning true stops the traversal.
     */
    boolean actionPerformed(int row);
}
