/*
 * Builds link indexes during cluster cube generation, reading table indexes through the cluster
 * generating loader singleton.
 */
package com.fr.bi.cluster.engine.index.loader;

import com.fr.bi.cube.engine.index.build.LinkIndexGenerator;
import com.fr.bi.cube.engine.index.build.TableIndexProvider;
import com.fr.bi.cube.engine.store.ColumnFieldKey;

public class ClusterLinkedInUseIndexLoader extends LinkIndexGenerator {
    public ClusterLinkedInUseIndexLoader(ColumnFieldKey key, boolean root) {
        super(key, root);
    }

    @Override
    protected TableIndexProvider getLoader() {
        return ClusterCubeGeneratingTableIndexLoader.getInstance();
    }
}
