/*
 * Supplies an int for each long offset through a single lookup method.
 */
package com.fr.bi.cube.engine.util;

public interface IndexedIntSource {

    int get(long offset);
}
