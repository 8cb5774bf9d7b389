/*
 * A callback that is run once for each matching row and receives that row's number.
 */
package com.fr.bi.cube.engine.index;

/**
 * 当找到可用索引的时候执行的方法
 *
 */
public interface SingleRowTraversalAction {
    void actionPerformed(int id);
}
