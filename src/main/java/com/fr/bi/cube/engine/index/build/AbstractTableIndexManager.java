/*
 * Shared base for the table index managers: caches CubeTable entries by BITableKey in an LRU map
 * of capacity 128, and releaseAll releases that map under the manager's own lock.
 */
package com.fr.bi.cube.engine.index.build;

import com.fr.bi.cube.engine.base.LRUWithKHashMap;
import com.fr.bi.data.BITableKey;

public abstract class AbstractTableIndexManager implements TableIndexProvider {
    private static final int INDEX_MAP_CAPACITY = 128;
    /**
     * 索引缓存，管理的是表索引
     */
    protected LRUWithKHashMap<BITableKey, CubeTable> indexMap = new LRUWithKHashMap<BITableKey, CubeTable>(INDEX_MAP_CAPACITY);

    @Override
    public synchronized void releaseAll() {
        indexMap.release();
    }

}
