package com.fr.bi.cube.engine.index.build;

/**
 * Paths of a column's index files, the same the build writes.
 */
public final class IndexPathUtils {

    private IndexPathUtils() {
    }

    public static String createColumnIndexPath(String path, int index) {
        return AbstractIndexTable.createColumnIndexPath(path, index);
    }

    public static String createColumnNullIndexPath(String path, int index) {
        return AbstractIndexTable.createColumnNullIndexPath(path, index);
    }
}
