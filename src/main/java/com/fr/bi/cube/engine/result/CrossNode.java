/*
 * Holds one cell's summary values in a synchronized, insertion-ordered map, plus links in two
 * trees (row children via left, column children via top) and to the next cell below and to the
 * right, which CrossHeader fills while building and linking the grid.
 */
package com.fr.bi.cube.engine.result;

import com.fr.bi.cube.engine.index.GroupValueIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 交叉表的格子：列表头节点top和行表头节点left交叉处的汇总值。
 * left方向（行）的子格子是下一层的行，top方向（列）的子格子是下一层的列。
 */
public class CrossNode implements SumaryContainer {

	private CrossHeader top;
	private CrossHeader left;
	private CrossNode leftParent;
	private CrossNode topParent;
	private List<CrossNode> leftChilds = new ArrayList<CrossNode>();
	private List<CrossNode> topChilds = new ArrayList<CrossNode>();
	private CrossNode bottomSibling;
	private CrossNode rightSibling;
	private Map<Object, Object> sumaryValue = Collections.synchronizedMap(new LinkedHashMap<Object, Object>());

	public CrossNode(CrossHeader top, CrossHeader left) {
		this.top = top;
		this.left = left;
	}

	public CrossHeader getHead() {
		return top;
	}

	public CrossHeader getLeft() {
		return left;
	}

	@Override
	public GroupValueIndex getIndex4Cal() {
		// Gives no index for calculation; callers must handle null.
		return null;
	}

	@Override
	public Number getSumaryValue(Object key) {
		Object v = sumaryValue.get(key);
		// A stored value that is not a Number reads back as null.
		return v instanceof Number ? (Number) v : null;
	}

	@Override
	public void setSumaryValue(Object key, Object value) {
		// Storing null removes the key, so the map never holds null values.
		if (value == null) {
			sumaryValue.remove(key);
		} else {
			sumaryValue.put(key, value);
		}
	}

	/**
	 * Package-private access to the live map itself.
	 */
	Map<Object, Object> getSumaryMap() {
		return sumaryValue;
	}

	public void addLeftChild(CrossNode child) {
		// Sets the back link first, so getLeftParent walks up one row level.
		child.leftParent = this;
		leftChilds.add(child);
	}

	public void addTopChild(CrossNode child) {
		child.topParent = this;
		topChilds.add(child);
	}

	public int getLeftChildLength() {
		return leftChilds.size();
	}

	public CrossNode getLeftChild(int i) {
		// An out-of-range index gives null, so getLeftFirstChild and getLeftLastChild on a cell
		// with no row children return null rather than throwing.
		return i >= 0 && i < leftChilds.size() ? leftChilds.get(i) : null;
	}

	public List<CrossNode> getLeftChilds() {
		return leftChilds;
	}

	public CrossNode getLeftFirstChild() {
		return getLeftChild(0);
	}

	public CrossNode getLeftLastChild() {
		return getLeftChild(leftChilds.size() - 1);
	}

	public CrossNode getLeftParent() {
		return leftParent;
	}

	public CrossNode getBottomSibling() {
		return bottomSibling;
	}

	public void setBottomSibling(CrossNode bottomSibling) {
		this.bottomSibling = bottomSibling;
	}

	public int getTopChildLength() {
		return topChilds.size();
	}

	public CrossNode getTopChild(int i) {
		// Same bounds rule as getLeftChild.
		return i >= 0 && i < topChilds.size() ? topChilds.get(i) : null;
	}

	public List<CrossNode> getTopChilds() {
		return topChilds;
	}

	public CrossNode getTopFirstChild() {
		return getTopChild(0);
	}

	public CrossNode getTopLastChild() {
		return getTopChild(topChilds.size() - 1);
	}

	public CrossNode getTopParent() {
		return topParent;
	}

	public CrossNode getRightSibling() {
		return rightSibling;
	}

	public void setRightSibling(CrossNode rightSibling) {
		this.rightSibling = rightSibling;
	}
}
