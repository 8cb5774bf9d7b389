/*
 * Lays a result tree out column by column. dealWithChilds recurses depth first, writing each
 * child's header on its level's row, its values under the header rows when it is a leaf, and a
 * summary column after any node whose children were written. Both dealWithNode forms share that
 * walk: the first always expands every node, the second follows the given expander.
 */
package com.fr.bi.cube.engine.report.sumary;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.index.IntList;
import com.fr.bi.cube.engine.report.CBBoxElement;
import com.fr.bi.cube.engine.report.CBCell;
import com.fr.bi.cube.engine.result.BIComplexExecutData;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.result.NodeExpander;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.report.widget.TableWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * 横向分组表：维度的值横向展开成列（cells[列][行]），上面是各层维度的表头，下面每个指标一行。
 * 每个有子节点的节点在它的子节点后面有一列汇总，整张表最后一列是合计。
 */
public class HorGroupExecutor {

	/**
	 * Header text of each summary column, also used as its box name.
	 */
	private static final String SUMARY = "汇总";

	/**
	 * 整个节点（所有层都展开）写进cells，从第column0列开始
	 */
	public static void dealWithNode(Node node, CBCell[][] cells, int row0, int column0, BIDimension[] dims,
									BISumaryTarget[] targets, TargetGettingKey[] keys, int lastDimIndex, boolean isMobile,
									BIComplexExecutData columnData) {
		int headerRows = getHeaderRows(lastDimIndex, columnData);
		dealWithChilds(node, NodeExpander.ALL_EXPANDER, cells, row0, column0, 0, headerRows, dims, targets, keys, isMobile);
	}

	/**
	 * 只写展开的部分：展开器为null的节点收起，只占一列
	 */
	public static void dealWithNode(Node node, NodeExpander expander, CBCell[][] cells, int row0, int column0, BIDimension[] dims,
									BISumaryTarget[] targets, TargetGettingKey[] keys, ArrayList<Integer> sumaryColumns, int lastDimIndex,
									boolean isFreeze, IntList rowIndexes, boolean isCross, Object drill, TableWidget widget,
									BIComplexExecutData columnData) {
		int headerRows = getHeaderRows(lastDimIndex, columnData);
		boolean isMobile = widget != null && widget.isMobile();
		dealWithChilds(node, expander, cells, row0, column0, 0, headerRows, dims, targets, keys, isMobile);
	}

	private static int getHeaderRows(int lastDimIndex, BIComplexExecutData columnData) {
		// With region data the header depth is the deepest region's dimension count.
		return columnData == null ? lastDimIndex + 1 : columnData.getMaxArrayLength();
	}

	/**
	 * 写node的子节点和node的汇总列，返回占的列数
	 */
	private static int dealWithChilds(Node node, NodeExpander expander, CBCell[][] cells, int row0, int column, int level, int headerRows,
									  BIDimension[] dims, BISumaryTarget[] targets, TargetGettingKey[] keys, boolean isMobile) {
		int start = column;
		// A null expander writes no children, so the node takes only its summary column.
		if (expander != null) {
			for (Node child : node.getChilds()) {
				NodeExpander childExpander = expander.getChildExpanderByName(child.getShowValue());
				// A child with no children, or whose expander has no entry for its show value, is
				// treated as a leaf of width 1.
				int width = child.isEmptyChilds() || childExpander == null ? 1
						: dealWithChilds(child, childExpander, cells, row0, column, level + 1, headerRows, dims, targets, keys, isMobile);
				boolean isLeaf = width == 1;
				// Levels deeper than dims show the raw value and get a box with a null name.
				BIDimension dim = level < dims.length ? dims[level] : null;
				Object text = dim == null ? child.getShowValue() : dim.toString(child.getShowValue());
				// Example with headerRows 2: a root with children A (leaves a1, a2) and leaf B
				// gives columns a1, a2, A's summary, B and the total; A's header spans 3 columns
				// on row0, while B and the total span both header rows.
				CBCell header = createCell(text, column, row0 + level, width, isLeaf ? headerRows - level : 1, isMobile, false);
				setBox(header, dim == null ? null : dim.getName(), 7);
				putCell(cells, header);
				if (isLeaf) {
					writeValues(child, cells, row0, column, headerRows, targets, keys, isMobile);
				}
				column += width;
			}
		}
		// The root always gets its summary column, which comes last and holds the total.
		if (column > start || level == 0) {
			CBCell header = createCell(SUMARY, column, row0 + level, 1, Math.max(headerRows - level, 1), isMobile, false);
			setBox(header, SUMARY, 7);
			putCell(cells, header);
			writeValues(node, cells, row0, column, headerRows, targets, keys, isMobile);
			column++;
		}
		return column - start;
	}

	private static void writeValues(Node node, CBCell[][] cells, int row0, int column, int headerRows,
									BISumaryTarget[] targets, TargetGettingKey[] keys, boolean isMobile) {
		for (int j = 0; j < keys.length; j++) {
			Number value = node.getSumaryValue(keys[j]);
			// Values start below all header rows, one row per key; a missing value is shown as
			// NONEVALUE.
			CBCell cell = createCell(value == null ? BIEngineExecutor.NONEVALUE : value, column, row0 + headerRows + j, 1, 1, isMobile, true);
			setBox(cell, targets[j].getName(), 9);
			putCell(cells, cell);
		}
	}

	private static CBCell createCell(Object value, int column, int row, int columnSpan, int rowSpan, boolean isMobile, boolean isNumber) {
		CBCell cell = new CBCell(value);
		cell.setColumn(column);
		cell.setRow(row);
		cell.setColumnSpan(columnSpan);
		cell.setRowSpan(rowSpan);
		cell.setCellGUIAttr(CubeExecutor.getBITableStyle().getCellAttr());
		if (!isMobile) {
			// Parity comes from the row index, so neighbouring rows alternate backgrounds.
			cell.setStyle(isNumber ? CubeExecutor.getBITableStyle().getNumberCellStyle(value, row % 2 == 1, false)
					: CubeExecutor.getBITableStyle().getDimensionCellStyle(false, row % 2 == 1));
		}
		return cell;
	}

	private static void setBox(CBCell cell, String name, int type) {
		// Each cell gets a box of its own holding just itself.
		List<CBCell> list = new ArrayList<CBCell>();
		list.add(cell);
		CBBoxElement box = new CBBoxElement(list);
		box.setName(name);
		box.setType(type);
		cell.setBoxElement(box);
	}

	private static void putCell(CBCell[][] cells, CBCell cell) {
		// Cells outside the grid on either axis are silently dropped.
		if (cell.getColumn() < cells.length && cell.getRow() < cells[cell.getColumn()].length) {
			cells[cell.getColumn()][cell.getRow()] = cell;
		}
	}
}
