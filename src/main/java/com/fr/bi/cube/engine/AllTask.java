package com.fr.bi.cube.engine;

/**
 * Rebuilds the whole cube, reporting type 1. Any two such tasks are equal, so only one is queued at
 * a time.
 */
public class AllTask extends CubeAbstractTask {

    @Override
    public int getTaskType() {
        return 1;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AllTask;
    }

    @Override
    public int hashCode() {
        return 1;
    }
}
