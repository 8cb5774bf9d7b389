/*
 * A callback that receives the numbers of matching rows in batches; PRINT writes each batch to
 * standard output as an array string.
 */
package com.fr.bi.cube.engine.index;

/**
 * 当找到可用索引的时候执行的方法
 *
 */
public interface TraversalAction {
    void actionPerformed(int[] rows);


    public static TraversalAction PRINT = new TraversalAction() {
        @Override
        public void actionPerformed(int[] rows) {
            System.out.println(java.util.Arrays.toString(rows));
        }
    };
}
