package com.fr.bi.cube.engine.report.sumary;

import com.fr.base.FRContext;
import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.exception.NoneAccessablePrivilegeException;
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
	private static BITableStyle biTableStyle = new BITableStyle();

	private TableWidget widget;
	private String sessionID;
	private AbstractPolyECBlock template;
	private int page;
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
			cbcells = createCells();
		} catch (NoneAccessablePrivilegeException e) {
			throw e;
		} catch (Exception e) {
			FRContext.getLogger().log(Level.WARNING, e.getMessage(), e);
		}
		return t0;
	}

	private CBCell[][] createCells() throws NoneAccessablePrivilegeException {
		ArrayList<ArrayList<String>> complex = widget.getReportSetting().getComplex_x_dimension();
		if (!complex.isEmpty()) {
			NodeExpander[] expanders = new NodeExpander[complex.size()];
			for (int i = 0; i < expanders.length; i++) {
				expanders[i] = widget.getReportSetting().isExpandAll() ? NodeExpander.ALL_EXPANDER : new NodeExpander();
			}
			return new ComplexHorGroupExecutor(widget, page, widget.getDimensions(), widget.getDimensions(), widget.getUsedTargets(),
					widget.getTargets(), complex, widget.getTargetBind(), new BITargetBind(widget), sessionID,
					new ComplexExpander(expanders, expanders)).createCellElement();
		}
		Object result = widget.getCubeNode(sessionID);
		Node node = result instanceof NewCrossRoot ? ((NewCrossRoot) result).getLeft() : (Node) result;
		BIDimension[] dims = widget.getUsedDimensions(false);
		BISumaryTarget[] targets = widget.getUsedTargets();
		TargetGettingKey[] keys = new TargetGettingKey[targets.length];
		for (int i = 0; i < targets.length; i++) {
			keys[i] = new TargetGettingKey(targets[i].createSumaryKey(), targets[i].getName());
		}
		int headerRows = Math.max(dims.length, 1);
		// 交叉表：列表头先序排列，第一个是合计
		List<Node> tops = new ArrayList<Node>();
		if (result instanceof NewCrossRoot) {
			collectTops(((NewCrossRoot) result).getTop(), tops);
		}
		CBCell[][] cells = new CBCell[node.getTotalLengthWithSumary() + 1][headerRows + targets.length * Math.max(tops.size(), 1)];
		for (int i = 0; i < dims.length; i++) {
			putTitle(cells, dims[i].getName(), i, i == dims.length - 1 ? headerRows - i : 1);
		}
		for (int j = 0; j < targets.length; j++) {
			putTitle(cells, targets[j].getName(), headerRows + j, 1);
		}
		HorGroupExecutor.dealWithNode(node, cells, 0, 1, dims, targets, keys, headerRows - 1, widget.isMobile(), null);
		for (int c = 1; c < tops.size(); c++) {
			for (int j = 0; j < targets.length; j++) {
				String name = String.valueOf(tops.get(c).getShowValue());
				putTitle(cells, targets.length > 1 ? name + " " + targets[j].getName() : name, headerRows + c * targets.length + j, 1);
			}
		}
		if (tops.size() > 1) {
			writeCross(node, cells, 1, true, headerRows + targets.length, keys);
		}
		return transpose(cells);
	}

	/**
	 * 格子按[列][行]存放，转置后行列互换
	 */
	private static CBCell[][] transpose(CBCell[][] cells) {
		CBCell[][] result = new CBCell[cells[0].length][cells.length];
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells[i].length; j++) {
				CBCell cell = cells[i][j];
				if (cell != null) {
					int span = cell.getRowSpan();
					cell.setRowSpan(cell.getColumnSpan());
					cell.setColumnSpan(span);
					cell.setColumn(j);
					cell.setRow(i);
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
		for (int c = 1; c < values.size(); c++) {
			for (int j = 0; j < keys.length; j++) {
				Number value = values.get(c).getSumaryValue(keys[j]);
				CBCell cell = new CBCell(value == null ? BIEngineExecutor.NONEVALUE : value);
				cell.setColumn(column);
				cell.setRow(row0 + (c - 1) * keys.length + j);
				cell.setRowSpan(1);
				cell.setColumnSpan(1);
				if (!widget.isMobile()) {
					cell.setStyle(biTableStyle.getNumberCellStyle(value, cell.getRow() % 2 == 1, false));
				}
				cells[column][cell.getRow()] = cell;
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

	private void putTitle(CBCell[][] cells, String name, int row, int rowSpan) {
		CBCell cell = new CBCell(name);
		cell.setColumn(0);
		cell.setRow(row);
		cell.setRowSpan(rowSpan);
		cell.setColumnSpan(1);
		if (!widget.isMobile()) {
			cell.setStyle(biTableStyle.getDimensionCellStyle(false, row % 2 == 1));
		}
		cells[0][row] = cell;
	}

	@Override
	public ResultBlock execute4Poly(Actor actor, long t0) {
		ResultECBlock block = new BIPolyAnalyECBlock();
		try {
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
