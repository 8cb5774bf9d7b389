/*
 * Contract for a cube-building step, plus shared cube and linked-index version numbers.
 */
package com.fr.bi.cube.engine.index.build;

public interface CubeGenerator {
    int CUBEVERSION = 33;
    int LINKEDINDEXVERSION = 32;

    void generateCube();
}
