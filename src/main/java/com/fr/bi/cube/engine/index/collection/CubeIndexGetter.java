/*
 * Adds lookup by position for the keys and GroupValueIndex values of a getter.
 */
package com.fr.bi.cube.engine.index.collection;

import com.fr.bi.cube.engine.index.GroupValueIndex;

public interface CubeIndexGetter<K> extends CubeCollectionGetter<K, GroupValueIndex> {
    K getKey(int i);

    GroupValueIndex getGroupValueIndex(int i);
}
