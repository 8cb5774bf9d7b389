/*
 * Serves a number column's groups without holding them locally. The constructor asks the slave at
 * the table's address for the group count once. getKey and getGroupValueIndex each make one remote
 * call per position, and get goes through the generating or reading cluster index loader for a
 * batch of keys. Remote failures surface as RuntimeException, in the constructor too.
 */
package com.fr.bi.cluster.engine.index.collection;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cluster.BIClusterStatusManager;
import com.fr.bi.cluster.engine.index.loader.ClusterCubeGeneratingTableIndexLoader;
import com.fr.bi.cluster.engine.index.loader.ClusterCubeReadingTableIndexLoader;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.index.build.TableIndexProvider;
import com.fr.bi.cube.engine.index.collection.NumberReadGroupMap;
import com.fr.bi.data.BITableKey;

/**
 * Number group map of one column whose size, keys and group indexes come from the slave holding the
 * table, fetched by position on demand; the number counterpart of ClusterStringReadGroupMap.
 */
public class ClusterNumberReadGroupMap extends NumberReadGroupMap {

    private int size;

    private BITableKey table;

    private BITableRelation[] relationList;

    private int columnIndex;

    /**
     * Chooses between the cube being generated and the one being read, both for remote calls and
     * for the loader used in get.
     */
    private boolean isGenerating;

    public ClusterNumberReadGroupMap(boolean isGenerating, BITableKey key, BITableRelation[] relationList, int columnIndex) {
        this.table = key;
        this.relationList = relationList;
        this.columnIndex = columnIndex;
        this.isGenerating = isGenerating;
        try {
            // Fetched once here, so size() never reflects later changes on the slave.
            size = BIClusterUtils.loadGroupSizeFromSlave(BIClusterStatusManager.getInstance().getTableIP(table), table, columnIndex, isGenerating);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public GroupValueIndex[] get(Double[] keys) {
        TableIndexProvider getter;
        if (isGenerating) {
            getter = ClusterCubeGeneratingTableIndexLoader.getInstance();
        } else {
            getter = ClusterCubeReadingTableIndexLoader.getInstance();
        }
        return getter.getTableIndex(table).getIndices(relationList, columnIndex, keys);
    }

    @Override
    public Double getKey(int index) {
        try {
            // Nothing is cached: each call repeats the remote lookup, so a loop over all positions
            // costs one round trip per index.
            return (Double) BIClusterUtils.loadGroupKeyFromSlave(BIClusterStatusManager.getInstance().getTableIP(table), table, relationList, columnIndex, index, isGenerating);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public GroupValueIndex getGroupValueIndex(int index) {
        try {
            return BIClusterUtils.loadGroupGviFromSlave(BIClusterStatusManager.getInstance().getTableIP(table), table, relationList, columnIndex, index, isGenerating);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the size is kept locally, so clear and release have nothing to free.
     */
    @Override
    public void clear() {
    }

    @Override
    public void release() {
    }
}
