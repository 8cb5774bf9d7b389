package com.fr.bi.cube.engine.index.build;

import com.fr.bi.cluster.engine.index.loader.ClusterCubeGeneratingTableIndexLoader;
import com.fr.bi.cluster.engine.index.loader.ClusterCubeReadingTableIndexLoader;

/**
 * A table of the cluster that this node holds itself. Its related tables are looked up through the
 * cluster: the reading loader for a built cube, the generating loader while one is built.
 */
public class LocalTableIndex extends CubeTableIndexCache {

    private static final long serialVersionUID = 2651403911632557402L;

    private boolean generating;

    public LocalTableIndex(String dbName, String schema, String tableName, String showName, String dbLink) {
        super(dbName, schema, tableName, showName, dbLink);
    }

    public LocalTableIndex(String dirPath, String dbName, String schema, String tableName, String showName, String dbLink) {
        super(dirPath, dbName, schema, tableName, showName, dbLink);
        this.generating = true;
    }

    @Override
    protected TableIndexProvider getTableSource() {
        if (generating) {
            return ClusterCubeGeneratingTableIndexLoader.getInstance();
        }
        return ClusterCubeReadingTableIndexLoader.getInstance();
    }
}
