/*
 * A page of first-level groups for the paged root; it only forwards both constructors to
 * RootNodeChild.
 */
package com.fr.bi.cube.engine.result;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.store.ColumnKey;

/**
 * 根节点分页时的一页（至多20个第一层分组）。
 */
public class DiskBaseRootNodeChild extends RootNodeChild {

	public DiskBaseRootNodeChild(ColumnKey key, Object data) {
		super(key, data);
	}

	public DiskBaseRootNodeChild(Node root, Object data, GroupValueIndex index) {
		super(root, data, index);
	}
}
