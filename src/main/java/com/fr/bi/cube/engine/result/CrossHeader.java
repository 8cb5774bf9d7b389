/*
 * Builds the cell grid of a cross table from a column header tree and a row header tree.
 * dealWithChildLeft walks the rows and, for each, dealWithChildTop adds one CrossNode per column
 * beneath that row's cell; buildLeftRelation then links cells across rows and between siblings.
 * Each header's value points at its total cell, and getSumaryValue reads through it.
 */
package com.fr.bi.cube.engine.result;

import com.fr.bi.cube.engine.index.GroupValueIndex;
import com.fr.bi.cube.engine.store.ColumnKey;

import java.util.ArrayList;
import java.util.List;

/**
 * 交叉表的表头节点（行表头或列表头）；value是它和另一边的根交叉的格子，即它这一行（列）的合计。
 */
public class CrossHeader extends Node {

	private CrossNode value;

	public CrossHeader(ColumnKey key, Object data, GroupValueIndex index) {
		super(key, data);
		setIndex(index);
	}

	public CrossNode getValue() {
		return value;
	}

	public void setValue(CrossNode value) {
		this.value = value;
	}

	/**
	 * 表头的汇总值就是它的合计格子的值
	 */
	@Override
	public Number getSumaryValue(Object key) {
		Number v = value == null ? null : value.getSumaryValue(key);
		// Falls back to the node's own stored value when there is no total cell or it has no value
		// for the key.
		return v == null ? super.getSumaryValue(key) : v;
	}

	public void dealWithChildTop(CrossHeader left, CrossNode cell) {
		dealWithChildTop(left, cell, false);
	}

	public void dealWithChildTop4Calculate(CrossHeader left, CrossNode4Calculate cell) {
		dealWithChildTop(left, cell, true);
	}

	public void dealWithChildLeft(CrossHeader top, CrossNode cell) {
		dealWithChildLeft(top, cell, false);
	}

	public void dealWithChildLeft4Calculate(CrossHeader top, CrossNode4Calculate cell) {
		dealWithChildLeft(top, cell, true);
	}

	private static CrossNode createCell(CrossHeader top, CrossHeader left, boolean calculate) {
		return calculate ? new CrossNode4Calculate(top, left) : new CrossNode(top, left);
	}

	/**
	 * this为列表头，给格子cell加上这一列各子列的格子
	 */
	private void dealWithChildTop(CrossHeader left, CrossNode cell, boolean calculate) {
		for (int i = 0, len = getChildLength(); i < len; i++) {
			// Every child header must be a CrossHeader for these casts to hold.
			CrossHeader t = (CrossHeader) getChild(i);
			CrossNode c = createCell(t, left, calculate);
			cell.addTopChild(c);
			// Only cells in the root row become a column header's total, so each column total sits
			// against the whole row tree.
			if (left.getParent() == null) {
				t.setValue(c);
			}
			t.dealWithChildTop(left, c, calculate);
		}
	}

	/**
	 * this为行表头，给格子cell加上各子行的格子，并填好子行里的各列
	 */
	private void dealWithChildLeft(CrossHeader top, CrossNode cell, boolean calculate) {
		for (int i = 0, len = getChildLength(); i < len; i++) {
			CrossHeader l = (CrossHeader) getChild(i);
			CrossNode c = createCell(top, l, calculate);
			cell.addLeftChild(c);
			l.setValue(c);
			// Each new row gets its full set of column cells before its own child rows are built.
			top.dealWithChildTop(l, c, calculate);
			l.dealWithChildLeft(top, c, calculate);
		}
	}

	/**
	 * this为行表头的根：每一列里上下层行的格子连成父子，同层的格子连成上下兄弟，每一行同层的格子连成左右兄弟
	 */
	public void buildLeftRelation(CrossHeader top) {
		linkRows(this);
		List<CrossNode> columnCells = new ArrayList<CrossNode>();
		collectRow(value, columnCells);
		for (CrossNode c : columnCells) {
			linkLevels(c, true);
		}
		List<CrossNode> rowCells = new ArrayList<CrossNode>();
		collectColumn(value, rowCells);
		for (CrossNode c : rowCells) {
			linkLevels(c, false);
		}
	}

	/**
	 * 列的根以外，父行格子与子行格子按列对应连起来
	 */
	private static void linkRows(CrossHeader row) {
		for (int i = 0, len = row.getChildLength(); i < len; i++) {
			CrossHeader child = (CrossHeader) row.getChild(i);
			// dealWithChildLeft linked row cells only at the root column; this adds the same
			// parent-child link for every column below it, matching columns by position.
			linkColumns(row.getValue(), child.getValue());
			linkRows(child);
		}
	}

	private static void linkColumns(CrossNode parentRowCell, CrossNode childRowCell) {
		for (int i = 0, len = Math.min(parentRowCell.getTopChildLength(), childRowCell.getTopChildLength()); i < len; i++) {
			CrossNode p = parentRowCell.getTopChild(i);
			CrossNode c = childRowCell.getTopChild(i);
			p.addLeftChild(c);
			linkColumns(p, c);
		}
	}

	private static void collectRow(CrossNode cell, List<CrossNode> cells) {
		if (cell == null) {
			return;
		}
		cells.add(cell);
		for (CrossNode c : cell.getTopChilds()) {
			collectRow(c, cells);
		}
	}

	private static void collectColumn(CrossNode cell, List<CrossNode> cells) {
		if (cell == null) {
			return;
		}
		cells.add(cell);
		for (CrossNode c : cell.getLeftChilds()) {
			collectColumn(c, cells);
		}
	}

	/**
	 * 从start开始按层连兄弟：vertical时沿行方向连下兄弟，否则沿列方向连右兄弟
	 */
	private static void linkLevels(CrossNode start, boolean vertical) {
		List<CrossNode> level = new ArrayList<CrossNode>();
		level.add(start);
		while (!level.isEmpty()) {
			List<CrossNode> next = new ArrayList<CrossNode>();
			CrossNode pre = null;
			for (CrossNode n : level) {
				for (CrossNode c : vertical ? n.getLeftChilds() : n.getTopChilds()) {
					// pre is not reset per parent, so siblings link across parents at the same
					// depth: left children [a,b] with children [a1,a2] and [b1] give a to b, then
					// a1 to a2 to b1.
					if (pre != null) {
						if (vertical) {
							pre.setBottomSibling(c);
						} else {
							pre.setRightSibling(c);
						}
					}
					pre = c;
					next.add(c);
				}
			}
			level = next;
		}
	}
}
