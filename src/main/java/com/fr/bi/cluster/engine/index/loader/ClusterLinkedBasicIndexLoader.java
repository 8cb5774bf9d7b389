/*
 * Builds relation indexes for cluster cube generation. Table membership is checked against the
 * packs through BIClusterUtils, table indexes come from the generating loader, and the import
 * relations of a table come from BIClusterUtils.
 */
package com.fr.bi.cluster.engine.index.loader;

import com.fr.bi.aconfig.BIBusiPack;
import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.index.build.RelationIndexGenerator;
import com.fr.bi.cube.engine.index.build.TableIndexProvider;
import com.fr.bi.data.BITableKey;

import java.util.HashMap;
import java.util.Iterator;

public class ClusterLinkedBasicIndexLoader extends RelationIndexGenerator {
    public ClusterLinkedBasicIndexLoader(BIBusiPack[] packs, BITableKey key, boolean root) {
        // Only the key's database name, schema, table name and link reach the superclass, with an
        // empty HashMap as the last argument.
        super(packs, key.getDbName(), key.getSchema(), key.getTableName(), key.getDBLink(), root, new HashMap<>());
    }

    protected synchronized boolean containsTable(BITableKey key) {
        return BIClusterUtils.containsTable(packs, key);
    }

    @Override
    protected TableIndexProvider getLoader() {
        return ClusterCubeGeneratingTableIndexLoader.getInstance();
    }

    @Override
    protected Iterator<BITableRelation> getImportConnectionIterator(BITableKey key) {
        return BIClusterUtils.getImportConnectionIterator(key);
    }

}
