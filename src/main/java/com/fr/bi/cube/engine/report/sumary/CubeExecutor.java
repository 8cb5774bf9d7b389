/*
 * Builds the cell grid for a summary table in execute4Expand and wraps it as a report block in
 * execute4Poly, so execute4Expand must run first or the block has no cells. Region layouts go to
 * ComplexHorGroupExecutor. Otherwise HorGroupExecutor lays out the row tree with row nodes along
 * the first index, groups for each cross-table column header are added beside it, and transpose
 * turns that first index into rows. The static style is shared by this class and HorGroupExecutor.
 */
package com.fr.bi.cube.engine.report.sumary;

import com.fr.base.FRContext;
import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.exception.NoneAccessablePrivilegeException;
import com.fr.bi.cube.engine.exception.NoneRegisterationException;
import com.fr.bi.cube.engine.exception.TooManySumarysException;
import com.fr.bi.cube.engine.report.CBCell;
import com.fr.bi.cube.engine.report.CBCellCase;
import com.fr.bi.cube.engine.result.ComplexExpander;
import com.fr.bi.cube.engine.result.CrossHeader;
import com.fr.bi.cube.engine.result.CrossNode;
import com.fr.bi.cube.engine.result.NewCrossRoot;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.result.NodeExpander;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.report.data.target.style.BITableStyle;
import com.fr.bi.report.poly.BIPolyAnalyECBlock;
import com.fr.bi.report.widget.BITargetBind;
import com.fr.bi.report.widget.TableWidget;
import com.fr.report.block.ResultBlock;
import com.fr.report.core.sheet.SheetExecuter;
import com.fr.report.poly.AbstractPolyECBlock;
import com.fr.report.poly.ResultECBlock;
import com.fr.report.report.TemplateReport;
import com.fr.stable.Actor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * 汇总表的执行器：分了区域的用复杂表，否则把结果树横向展开后转置，行维度的值竖排。
 */
public class CubeExecutor extends SheetExecuter {

	private static final long serialVersionUID = -8120593357846093410L;
	/**
	 * One instance shared by every executor; HorGroupExecutor reads it through getBITableStyle.
	 */
	private static BITableStyle biTableStyle = new BITableStyle();

	private TableWidget widget;
	private String sessionID;
	private AbstractPolyECBlock template;
	private int page;
	/**
	 * Starts as one empty column so execute4Poly still builds a block when createCells throws an
	 * exception that gets logged.
	 */
	private CBCell[][] cbcells = new CBCell[][]{new CBCell[0]};

	public static BITableStyle getBITableStyle() {
		return biTableStyle;
	}

	public CubeExecutor(TemplateReport report, TableWidget widget, String sessionID, AbstractPolyECBlock template, Map parameters, int page) {
		super(parameters);
		this.widget = widget;
		this.sessionID = sessionID;
		this.template = template;
		this.page = page;
	}

	@Override
	public long execute4Expand(Actor actor) {
		long t0 = System.currentTimeMillis();
		try {
			// Privilege, registration and too-many-summaries errors propagate; any other exception
			// is logged and cbcells keeps its previous grid.
			cbcells = createCells();
		} catch (NoneAccessablePrivilegeException | NoneRegisterationException | TooManySumarysException e) {
			throw e;
		} catch (Exception e) {
			FRContext.getLogger().log(Level.WARNING, e.getMessage(), e);
		}
		return t0;
	}

	private CBCell[][] createCells() throws NoneAccessablePrivilegeException {
		ArrayList<ArrayList<String>> complex = widget.getReportSetting().getComplex_x_dimension();
		if (!complex.isEmpty()) {
			// One expander per region, and the same array serves both axes of the ComplexExpander.
			NodeExpander[] expanders = new NodeExpander[complex.size()];
			for (int i = 0; i < expanders.length; i++) {
				expanders[i] = widget.getReportSetting().isExpandAll() ? NodeExpander.ALL_EXPANDER : new NodeExpander();
			}
			return new ComplexHorGroupExecutor(widget, page, widget.getDimensions(), widget.getDimensions(), widget.getUsedTargets(),
					widget.getTargets(), complex, widget.getTargetBind(), new BITargetBind(widget), sessionID,
					new ComplexExpander(expanders, expanders)).createCellElement();
		}
		Object result = widget.getCubeNode(sessionID);
		// For a cross result the row tree drives the grid and the column dims come from
		// getUsedDimensions(true); otherwise the result itself must be a Node.
		Node node = result instanceof NewCrossRoot ? ((NewCrossRoot) result).getLeft() : (Node) result;
		BIDimension[] dims = widget.getUsedDimensions(false);
		BIDimension[] columns = result instanceof NewCrossRoot ? widget.getUsedDimensions(true) : new BIDimension[0];
		BISumaryTarget[] targets = widget.getUsedTargets();
		TargetGettingKey[] keys = new TargetGettingKey[targets.length];
		for (int i = 0; i < targets.length; i++) {
			keys[i] = new TargetGettingKey(targets[i].createSumaryKey(), targets[i].getName());
		}
		// At least one header line even with no row dims, because HorGroupExecutor still writes
		// the grand-total header there.
		int headerRows = Math.max(dims.length, 1);
		// 转置前的格子：列0..top-1是交叉表每个列维度一行表头，列top是标题行；行0是序号列，然后是行维度和指标
		int top = columns.length, number = widget.hasNumber() > 0 ? 1 : 0, first = number + headerRows;
		// 交叉表：列表头先序排列，第一个是合计
		List<Node> tops = new ArrayList<Node>();
		if (result instanceof NewCrossRoot) {
			collectTops(((NewCrossRoot) result).getTop(), tops);
		}
		// Example: no numbering, 2 row dims, no column dims, 3 targets and a total length of 5
		// give cells[6][5], so after transpose 6 rows by 5 columns.
		CBCell[][] cells = new CBCell[top + node.getTotalLengthWithSumary() + 1][first + targets.length * Math.max(tops.size(), 1)];
		if (number > 0) {
			putCell(cells, "序号", top, 0, 1, 1);
			// 最后一行是合计，不编号
			for (int i = top + 1; i < cells.length - 1; i++) {
				putCell(cells, i - top, i, 0, 1, 1);
			}
		}
		for (int i = 0; i < dims.length; i++) {
			putCell(cells, dims[i].getName(), top, number + i, i == dims.length - 1 ? headerRows - i : 1, 1);
		}
		for (int i = 0; i < top; i++) {
			// Each column dim name spans first cells, covering the number and row-dim header
			// positions on its line.
			putCell(cells, columns[i].getName(), i, 0, first, 1);
		}
		for (int c = 0; c < Math.max(tops.size(), 1); c++) {
			for (int j = 0; j < targets.length; j++) {
				// Target names repeat once per column-header group, each group targets.length
				// wide.
				putCell(cells, targets[j].getName(), top, first + c * targets.length + j, 1, 1);
			}
		}
		if (top > 0) {
			// The column tree is laid out only for a cross table; tops.get(0) is its root.
			putTops(tops.get(0), cells, 0, 0, first, columns, targets.length);
		}
		// The row tree starts at index top+1 with its headers at second index number, so its
		// values land from first onward; this fills the first group, which reads each row header's
		// total.
		HorGroupExecutor.dealWithNode(node, cells, number, top + 1, dims, targets, keys, headerRows - 1, widget.isMobile(), null);
		if (tops.size() > 1) {
			// Groups after the first are filled only when the column tree has more than its root.
			writeCross(node, cells, top + 1, true, first + targets.length, keys);
		}
		return transpose(cells, top);
	}

	/**
	 * 交叉表的列表头：列维度的值横跨它下面各列的指标，有子节点的节点自己那列标"汇总"，返回子树的列数
	 */
	private int putTops(Node node, CBCell[][] cells, int level, int index, int row0, BIDimension[] columns, int width) {
		// size counts this node's own summary group plus every descendant group; children start at
		// index+size, so groups follow the pre-order of collectTops.
		int size = 1;
		for (Node child : node.getChilds()) {
			size += putTops(child, cells, level + 1, index + size, row0, columns, width);
		}
		if (level > 0) {
			putCell(cells, columns[level - 1].toString(node.getShowValue()), level - 1, row0 + index * width, size * width, size == 1 ? columns.length - level + 1 : 1);
		}
		if (size > 1 || level == 0) {
			putCell(cells, "汇总", level, row0 + index * width, width, columns.length - level);
		}
		return size;
	}

	/**
	 * 格子按[列][行]存放，转置后行列互换；隔行换底色按转置后的行，标题行（top及以上）不换
	 */
	private CBCell[][] transpose(CBCell[][] cells, int top) {
		CBCell[][] result = new CBCell[cells[0].length][cells.length];
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells[i].length; j++) {
				CBCell cell = cells[i][j];
				if (cell != null) {
					// Spans swap with the axes; every cell is restyled because HorGroupExecutor
					// chose row parity on the pre-transpose index.
					int span = cell.getRowSpan();
					cell.setRowSpan(cell.getColumnSpan());
					cell.setColumnSpan(span);
					cell.setColumn(j);
					cell.setRow(i);
					if (!widget.isMobile()) {
						Object v = cell.getValue();
						// The first line after the title counts as odd, so banding starts there.
						boolean odd = i > top && (i - top) % 2 == 1;
						cell.setStyle(v instanceof Number || v == BIEngineExecutor.NONEVALUE ? biTableStyle.getNumberCellStyle(v, odd, false)
								: biTableStyle.getDimensionCellStyle(false, odd));
					}
					result[j][i] = cell;
				}
			}
		}
		return result;
	}

	private static void collectTops(Node top, List<Node> tops) {
		tops.add(top);
		for (Node child : top.getChilds()) {
			collectTops(child, tops);
		}
	}

	/**
	 * 交叉表各列表头下的值：列的顺序同HorGroupExecutor，有子节点的节点的汇总列在其子节点之后
	 */
	private int writeCross(Node node, CBCell[][] cells, int column, boolean root, int row0, TargetGettingKey[] keys) {
		int start = column;
		for (Node child : node.getChilds()) {
			// Same walk as HorGroupExecutor.dealWithChilds: leaf children take one line, and a
			// node with children, like the root, gets its own line after them.
			column += child.isEmptyChilds() ? writeCrossValues(child, cells, column, row0, keys) : writeCross(child, cells, column, false, row0, keys);
		}
		if (column > start || root) {
			column += writeCrossValues(node, cells, column, row0, keys);
		}
		return column - start;
	}

	private int writeCrossValues(Node node, CBCell[][] cells, int column, int row0, TargetGettingKey[] keys) {
		List<CrossNode> values = new ArrayList<CrossNode>();
		collectValues(((CrossHeader) node).getValue(), values);
		// Index 0 is the row's total cell, already written by HorGroupExecutor as the first group,
		// so values start at the second group.
		for (int c = 1; c < values.size(); c++) {
			for (int j = 0; j < keys.length; j++) {
				Number value = values.get(c).getSumaryValue(keys[j]);
				putCell(cells, value == null ? BIEngineExecutor.NONEVALUE : value, column, row0 + (c - 1) * keys.length + j, 1, 1);
			}
		}
		return 1;
	}

	private static void collectValues(CrossNode cell, List<CrossNode> values) {
		if (cell != null) {
			values.add(cell);
			for (CrossNode child : cell.getTopChilds()) {
				collectValues(child, values);
			}
		}
	}

	/**
	 * 转置前的位置和跨度；样式在转置时给
	 */
	private static void putCell(CBCell[][] cells, Object value, int column, int row, int rowSpan, int columnSpan) {
		// Only the second index is bounds-checked; positions past it are dropped.
		if (row < cells[column].length) {
			CBCell cell = new CBCell(value);
			cell.setColumn(column);
			cell.setRow(row);
			cell.setRowSpan(rowSpan);
			cell.setColumnSpan(columnSpan);
			cells[column][row] = cell;
		}
	}

	@Override
	public ResultBlock execute4Poly(Actor actor, long t0) {
		ResultECBlock block = new BIPolyAnalyECBlock();
		try {
			// Copies the template block's settings without its cells; a clone failure is rethrown
			// unchecked.
			template.cloneWithoutCellCase(block);
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
		block.setCellCase(new CBCellCase(cbcells));
		for (int i = 0; i < cbcells.length; i++) {
			for (int j = 0; j < cbcells[i].length; j++) {
				if (cbcells[i][j] != null) {
					block.shrinkTOFitColumnWidthForCellElement(cbcells[i][j]);
				}
			}
		}
		return block;
	}
}
