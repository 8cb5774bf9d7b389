package com.fr.bi.cube.engine;

/**
 * Checks the cube and builds what is missing, reporting type 0. Any two check tasks are equal, so
 * only one is queued at a time.
 */
public class CheckTask extends CubeAbstractTask {

    @Override
    public int getTaskType() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CheckTask;
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
