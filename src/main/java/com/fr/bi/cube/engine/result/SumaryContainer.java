/*
 * Lets a result-tree node or cross-table cell expose the rows to sum, and store and read summary
 * values by key.
 */
package com.fr.bi.cube.engine.result;

import com.fr.bi.cube.engine.index.GroupValueIndex;

/**
 * 放汇总值的容器：结果树的节点和交叉表的格子。
 */
public interface SumaryContainer {

	/**
	 * 要汇总的行
	 */
	public GroupValueIndex getIndex4Cal();

	public void setSumaryValue(Object key, Object value);

	public Number getSumaryValue(Object key);
}
