/*
 * Computes the rows a cross-table cell is summed over, from the calculation indexes of its column
 * header and row header.
 */
package com.fr.bi.cube.engine.result;

import com.fr.bi.cube.engine.index.GroupValueIndex;

/**
 * 要计算指标的格子：要汇总的行是行表头和列表头两边的交集。
 */
public class CrossNode4Calculate extends CrossNode {

	public CrossNode4Calculate(CrossHeader top, CrossHeader left) {
		super(top, left);
	}

	@Override
	public GroupValueIndex getIndex4Cal() {
		GroupValueIndex t = getHead() == null ? null : getHead().getIndex4Cal();
		GroupValueIndex l = getLeft() == null ? null : getLeft().getIndex4Cal();
		if (t == null) {
			return l;
		}
		// With both indexes present, AND keeps only rows in both groups; with neither, the result
		// is null.
		return l == null ? t : t.AND(l);
	}
}
