/*
 * Holds a cross table as a row header tree and a column header tree whose roots share one root
 * cell. Filtering, sorting, paging and merging are done on the headers as Node trees; build then
 * turns the results into new CrossHeader trees with new cells, and copyValues moves each old
 * cell's values into the new cell at the same row and column group values. syncHeaderValues first
 * copies the cells' values onto the header nodes, so header-level filters and sorts can read them.
 * dosumary recomputes totals from the detail cells, and toJSONObject writes the column tree and
 * each row with its cells in column preorder.
 */
package com.fr.bi.cube.engine.result;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.filter.value.number.NumberFilterValue;
import com.fr.general.ComparatorUtils;
import com.fr.general.NameObject;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 交叉表的结果：行表头left，列表头top，以及两边交叉的格子。
 * 过滤、排序、分页都先对表头做，再按分组值把原来格子里的值放进新的格子。
 */
public class NewCrossRoot {

	/**
	 * Modes of copyCellValues: ALL_VALUES copies a cell's whole map, TARGET_VALUE stores the
	 * target key's value (or k's own) under k, OTHER_VALUE copies only k's value.
	 */
	private static final int ALL_VALUES = 0;
	private static final int TARGET_VALUE = 1;
	private static final int OTHER_VALUE = 2;

	private CrossHeader left;
	private CrossHeader top;

	public NewCrossRoot(CrossHeader left, CrossHeader top) {
		this.left = left;
		this.top = top;
	}

	public CrossHeader getLeft() {
		return left;
	}

	public CrossHeader getTop() {
		return top;
	}

	public NewCrossRoot createNewTargetValueNode(TargetGettingKey k) {
		// Both headers are copied in full, and each new cell then keeps only the value for k.
		NewCrossRoot r = build(copy(left), copy(top));
		r.copyValues(this, k, TARGET_VALUE);
		return r;
	}

	public NewCrossRoot OrMerge(NewCrossRoot other, TargetGettingKey k) {
		if (other == null) {
			return this;
		}
		// This root's values are copied whole first; other's value for k then replaces k in each
		// cell whose row and column groups also occur in other.
		NewCrossRoot r = build(left.OrMerge(other.left, k), top.OrMerge(other.top, k));
		r.copyValues(this, k, ALL_VALUES);
		r.copyValues(other, k, OTHER_VALUE);
		return r;
	}

	public NewCrossRoot createResultFilterNodeWithTopValue(BIDimension[] rowDims, BIDimension[] colDims, Map<String, TargetGettingKey> keys) {
		// Synced first, because the header filters read values from the header nodes, not from the
		// cells.
		syncHeaderValues();
		return rebuild(left.createResultFilterNode(rowDims, keys), top.createResultFilterNode(colDims, keys));
	}

	public NewCrossRoot createResultFilterNodeWithTopValue(Map<String, ? extends NumberFilterValue> filterMap, Map<String, TargetGettingKey> keys) {
		syncHeaderValues();
		// Only the rows are filtered; the unchanged column header is copied by rebuild.
		return rebuild(left.createResultFilterNode(filterMap, keys), top);
	}

	public NewCrossRoot createSortedNode(NameObject sort, Map<String, TargetGettingKey> keys) {
		syncHeaderValues();
		return rebuild(left.createSortedNode(sort, keys), top);
	}

	public NewCrossRoot createSortedNode(BIDimension[] rowDims, BIDimension[] colDims, Map<String, TargetGettingKey> keys) {
		syncHeaderValues();
		return rebuild(left.createSortedNode(rowDims, keys), top.createSortedNode(colDims, keys));
	}

	public NewCrossRoot createPageNode(int page) {
		return rebuild(left.createPageNode(page), top);
	}

	public NewCrossRoot createPageNode(int page, int shift) {
		return rebuild(left.createPageNode(page, shift), top);
	}

	/**
	 * 由明细格子重算合计：先算每个叶子行里有子列的格子，再自下而上算有子行的行
	 */
	public void dosumary(TargetGettingKey[] keys) {
		// With null keys nothing is recomputed.
		if (keys != null) {
			sumaryRow(left, keys);
		}
	}

	/**
	 * Child rows are handled first, so their cells hold fresh totals before a parent row sums
	 * them.
	 */
	private static void sumaryRow(Node row, TargetGettingKey[] keys) {
		for (Node c : row.getChilds()) {
			sumaryRow(c, keys);
		}
		CrossNode cell = ((CrossHeader) row).getValue();
		if (cell != null) {
			// A leaf row sums each cell over its column children; a row with child rows sums each
			// cell over its left children instead.
			sumaryCells(cell, keys, !row.isEmptyChilds());
		}
	}

	private static void sumaryCells(CrossNode cell, TargetGettingKey[] keys, boolean byRows) {
		// Column children are done first so nested column totals build up from the bottom.
		for (CrossNode c : cell.getTopChilds()) {
			sumaryCells(c, keys, byRows);
		}
		List<CrossNode> childs = byRows ? cell.getLeftChilds() : cell.getTopChilds();
		// Cells without children in the chosen direction keep their detail values.
		if (!childs.isEmpty()) {
			for (int i = 0; i < keys.length; i++) {
				cell.setSumaryValue(keys[i], keys[i].getTargetKey().calculateChildNodesOnce(keys[i], childs));
			}
		}
	}

	public JSONObject toJSONObject(BIDimension[] rowDims, BIDimension[] colDims, TargetGettingKey[] keys) throws Exception {
		JSONObject jo = new JSONObject();
		// "top" holds only group names; the values sit under "left", one array per cell in "s"
		// with one entry per key, "" where missing.
		jo.put("top", createHeaderJSON(top, colDims, 0));
		jo.put("left", createRowJSON(left, rowDims, keys, 0));
		return jo;
	}

	private static JSONObject createHeaderJSON(Node header, BIDimension[] dims, int level) throws Exception {
		JSONObject jo = new JSONObject();
		// Level 0 is the root and has no name.
		if (level > 0) {
			jo.put("n", showText(header, dims, level));
		}
		if (!header.isEmptyChilds()) {
			JSONArray ja = new JSONArray();
			for (Node c : header.getChilds()) {
				ja.put(createHeaderJSON(c, dims, level + 1));
			}
			jo.put("c", ja);
		}
		return jo;
	}

	private static JSONObject createRowJSON(CrossHeader row, BIDimension[] dims, TargetGettingKey[] keys, int level) throws Exception {
		JSONObject jo = new JSONObject();
		if (level > 0) {
			jo.put("n", showText(row, dims, level));
		}
		List<CrossNode> cells = new ArrayList<CrossNode>();
		collectCells(row.getValue(), cells);
		JSONArray values = new JSONArray();
		for (CrossNode cell : cells) {
			JSONArray cv = new JSONArray();
			for (int i = 0; keys != null && i < keys.length; i++) {
				Number v = cell.getSumaryValue(keys[i]);
				cv.put(v == null ? "" : v);
			}
			values.put(cv);
		}
		jo.put("s", values);
		if (!row.isEmptyChilds()) {
			JSONArray ja = new JSONArray();
			for (Node c : row.getChilds()) {
				ja.put(createRowJSON((CrossHeader) c, dims, keys, level + 1));
			}
			jo.put("c", ja);
		}
		return jo;
	}

	private static String showText(Node n, BIDimension[] dims, int level) {
		// dims[level - 1] formats level; when dims is null or too short, String.valueOf is used.
		BIDimension dim = dims != null && level - 1 < dims.length ? dims[level - 1] : null;
		return dim == null ? String.valueOf(n.getShowValue()) : dim.toString(n.getShowValue());
	}

	/**
	 * 一行里按列表头先序排列的格子
	 */
	private static void collectCells(CrossNode cell, List<CrossNode> cells) {
		if (cell == null) {
			return;
		}
		cells.add(cell);
		for (CrossNode c : cell.getTopChilds()) {
			collectCells(c, cells);
		}
	}

	private NewCrossRoot rebuild(Node newLeft, Node newTop) {
		// When neither header changed, this same object is returned and nothing is copied.
		if (newLeft == left && newTop == top) {
			return this;
		}
		// An unchanged header is copied, so the new root never shares header nodes with this one;
		// all cell values are then copied over.
		NewCrossRoot r = build(newLeft == left ? copy(left) : newLeft, newTop == top ? copy(top) : newTop);
		r.copyValues(this, null, ALL_VALUES);
		return r;
	}

	private static Node copy(Node header) {
		// A count of Integer.MAX_VALUE keeps every child, so this is a full deep copy.
		return header.createBeforeCountNode(Integer.MAX_VALUE);
	}

	private static NewCrossRoot build(Node l, Node t) {
		CrossHeader left = l.createCrossHeader();
		CrossHeader top = t.createCrossHeader();
		// One root cell is set as the value of both header roots.
		CrossNode c = new CrossNode(top, left);
		left.setValue(c);
		top.setValue(c);
		top.dealWithChildTop(left, c);
		left.dealWithChildLeft(top, c);
		left.buildLeftRelation(top);
		return new NewCrossRoot(left, top);
	}

	/**
	 * 表头上也放一份合计格子的值，复制成普通节点后排序、过滤还能取到
	 */
	private void syncHeaderValues() {
		syncHeaderValues(left);
		syncHeaderValues(top);
	}

	private static void syncHeaderValues(Node header) {
		CrossNode cell = ((CrossHeader) header).getValue();
		if (cell != null) {
			// The map's monitor is held while iterating, so other writers that lock it cannot
			// change it mid-copy.
			synchronized (cell.getSumaryMap()) {
				for (Map.Entry<Object, Object> e : cell.getSumaryMap().entrySet()) {
					header.setSumaryValue(e.getKey(), e.getValue());
				}
			}
		}
		for (Node c : header.getChilds()) {
			syncHeaderValues(c);
		}
	}

	/**
	 * 按行、列的分组值找到from里对应的格子，把值放过来
	 */
	private void copyValues(NewCrossRoot from, TargetGettingKey k, int mode) {
		copyRow(left, from.left, top, from.top, k, mode);
	}

	private static void copyRow(Node row, Node fromRow, Node topRoot, Node fromTopRoot, TargetGettingKey k, int mode) {
		// The row's cells are copied first, then only child rows whose group value also exists in
		// fromRow are followed; unmatched rows get no values.
		copyColumns(((CrossHeader) row).getValue(), topRoot, ((CrossHeader) fromRow).getValue(), fromTopRoot, k, mode);
		for (Node c : row.getChilds()) {
			Node fc = fromRow.getChild(c.getData());
			if (fc != null) {
				copyRow(c, fc, topRoot, fromTopRoot, k, mode);
			}
		}
	}

	private static void copyColumns(CrossNode cell, Node col, CrossNode fromCell, Node fromCol, TargetGettingKey k, int mode) {
		if (cell == null || fromCell == null) {
			return;
		}
		copyCellValues(cell, fromCell, k, mode);
		// Columns are matched by equal data, not by position, so reordered or filtered columns
		// still find their source; columns with no match get nothing.
		for (int i = 0, len = col.getChildLength(); i < len; i++) {
			Node c = col.getChild(i);
			for (int j = 0, flen = fromCol.getChildLength(); j < flen; j++) {
				Node fc = fromCol.getChild(j);
				if (ComparatorUtils.equals(fc.getData(), c.getData())) {
					copyColumns(cell.getTopChild(i), c, fromCell.getTopChild(j), fc, k, mode);
					break;
				}
			}
		}
	}

	private static void copyCellValues(CrossNode cell, CrossNode fromCell, TargetGettingKey k, int mode) {
		if (mode == ALL_VALUES) {
			synchronized (fromCell.getSumaryMap()) {
				cell.getSumaryMap().putAll(fromCell.getSumaryMap());
			}
		} else if (mode == TARGET_VALUE) {
			// The value under the target key is preferred; k's own value is the fallback.
			Object v = fromCell.getSumaryMap().get(k.getTargetKey());
			cell.setSumaryValue(k, v == null ? fromCell.getSumaryMap().get(k) : v);
		} else {
			cell.setSumaryValue(k, fromCell.getSumaryMap().get(k));
		}
	}
}
