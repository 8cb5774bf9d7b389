/*
 * Lays out a summary table whose column headers come from several dimension groups, each
 * identified by an integer key. getCubeNodes asks the cube index manager for one result Node per
 * group key. createCellElement flattens that map into parallel node and key arrays, sizes a cell
 * grid from the nodes' summed lengths and writes the title cells, then hands each node to
 * HorGroupExecutor.dealWithNode at an advancing offset. When page is below 1, every length and
 * layout call ignores the expanders; otherwise each node is measured and laid out through the x
 * expander of its own key. columnData holds the groups and their values, and every step reads from
 * it.
 */
package com.fr.bi.cube.engine.report.sumary;

import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.exception.NoneAccessablePrivilegeException;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.index.IntList;
import com.fr.bi.cube.engine.report.CBBoxElement;
import com.fr.bi.cube.engine.report.CBCell;
import com.fr.bi.cube.engine.result.BIComplexExecutData;
import com.fr.bi.cube.engine.result.ComplexExpander;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.result.NodeExpander;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.report.widget.BITargetBind;
import com.fr.bi.report.widget.TableWidget;
import com.fr.general.ComparatorUtils;
import com.fr.general.DateUtils;
import com.fr.web.core.SessionDealWith;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ComplexHorGroupExecutor extends BIComplexExecutor<Node>{
	
	/**
	 * Column dimension groups and their values, keyed by the same integers as the nodes; it
	 * supplies each group's dimension array, the header depth (getMaxArrayLength) and the header
	 * row spans.
	 */
	BIComplexExecutData columnData;
	
	/**
	 * 
	 * @param columnDim 列表头
	 */
	public ComplexHorGroupExecutor(TableWidget widget, int page, BIDimension[] columnDim,
			BIDimension[] allDim, BISumaryTarget[] usedDim, BISumaryTarget[] allUsedDim, 
			ArrayList<ArrayList<String>> values, BITargetBind bind, BITargetBind drill, String sessionID, ComplexExpander complexExpander){
		super(widget,allDim,usedDim, allUsedDim, page, bind, drill, sessionID, complexExpander);
		columnData = new BIComplexExecutData(values, columnDim);
	}

	/**
	 * Sums the lengths, with summary, of all nodes ignoring expanders; createCellElement uses it
	 * to size the grid when page is below 1.
	 */
	@Override
	public int getNodesTotalLength(Node[] nodes) {
		int sumLength = 0;
		for(int i = 0; i < nodes.length; i++){
			sumLength += nodes[i].getTotalLengthWithSumary();
		}
		return sumLength;
	}
	
	/**
	 * Same sum, but nodes[i] is measured through the x expander of key ii[i], so both arrays must
	 * be parallel and at least as long as nodes.
	 */
	@Override
	public int getNodesTotalLength(Node[] nodes, ComplexExpander expander, Integer[] ii) {
		int sumLength = 0;
		for(int i = 0; i < nodes.length; i++){
			sumLength += nodes[i].getTotalLengthWithSumary(expander.getXExpander(ii[i]));
		}
		return sumLength;
	}

	/**
	 * Always null: results come per group key from getCubeNodes instead.
	 */
	@Override
	public Node getCubeNode() {
		return null;
	}

	@Override
	public CBCell[][] createCellElement() throws NoneAccessablePrivilegeException {
		Map<Integer, Node> cubeNodes = getCubeNodes();
		// A missing session, no dimension groups or an empty query result all give a grid with one
		// empty column.
		if(cubeNodes == null || cubeNodes.isEmpty()){
			return new CBCell[][]{new CBCell[0]};
		}
		// Nodes and keys go into parallel arrays in the map's iteration order, which decides the
		// order in which groups appear in the grid.
		Iterator<Map.Entry<Integer,Node>> itor = cubeNodes.entrySet().iterator();
		Node[] nodes = new Node[cubeNodes.size()];
		Integer[] ii = new Integer[cubeNodes.size()];
		int k = 0;
		while(itor.hasNext()){
			Map.Entry<Integer,Node> tmp = itor.next();
			nodes[k] = tmp.getValue();
			ii[k] = tmp.getKey();
			k++;
		}
		
		int nodesTotalLength = (page < 1) ? getNodesTotalLength(nodes) : getNodesTotalLength(nodes, complexExpander, ii);
		// The first index counts the node lengths plus slot 0 for the titles; the second counts
		// header depth plus one slot per target. For example, nodes of lengths 3 and 4, header
		// depth 2 and two targets give an 8 by 4 grid.
		CBCell[][] tmpCells = new CBCell[nodesTotalLength + 1][usedSumTarget.length + columnData.getMaxArrayLength()];
		//生成行1，行2 ......
		generateTitle(tmpCells, ii[0]);
		int targetNum = usedSumTarget.length;
		TargetGettingKey[] targetKeys = new TargetGettingKey[targetNum];
		for(int i = 0; i < targetNum; i++){
			targetKeys[i] = new TargetGettingKey(usedSumTarget[i].createSumaryKey(), usedSumTarget[i].getName());
		}
		int beginRow = 1;
		for(int i = 0; i < nodes.length; i++){
			Node node = nodes[i];
			BIDimension[] dimensionArray = columnData.getDimensionArray(ii[i]);
			NodeExpander xExpander = complexExpander.getXExpander(ii[i]);
			if(page < 1) {
				HorGroupExecutor.dealWithNode(node, tmpCells, 0, beginRow, dimensionArray, usedSumTarget, targetKeys, dimensionArray.length - 1, widget.isMobile(), columnData);
			} else {
				HorGroupExecutor.dealWithNode(node, xExpander,tmpCells, 0, beginRow, dimensionArray, usedSumTarget, targetKeys,
						new ArrayList<Integer>(), dimensionArray.length - 1, false, new IntList(), false, null, widget, columnData);
			}
			// Each node starts right after the previous one's span, which is measured the same way
			// as the grid size, so the offsets end exactly at nodesTotalLength.
			beginRow += (page < 1) ? node.getTotalLengthWithSumary() : node.getTotalLengthWithSumary(xExpander);
		}
		return tmpCells;
	}
	
	/**
	 * Fills slot 0 of the first index: dimension names stacked through the header area with row
	 * spans from columnData, then one cell per target below the deepest header.
	 */
	private void generateTitle(CBCell[][] tmpCells, int i) {
		int beginRow;
		int titleRow = columnData.getMaxArrayLength();
		//生成 顶部的 区域
		BIDimension[] calDimensions = columnData.getDimensionArray(i);
		beginRow = 0;
		int length = calDimensions.length;
		// When the widget sorts by a target, or the dimensions are sorted consistently, dimension
		// headers get sort type 3 instead of their own.
		boolean needSort = widget.useTargetSort() || CubeEngineUtils.isSortedConsistently(calDimensions);
		for(int j = 0; j < length; j++){
			CBCell tmpCell = new CBCell(calDimensions[j].getName());
			tmpCell.setColumn(0);
			tmpCell.setRow(beginRow);
			// The span lets a shallower group fill the full header depth; beginRow advances by it
			// so the cells do not overlap.
			int rowSpan = columnData.getColumnRowSpan(beginRow, length);
			tmpCell.setRowSpan(rowSpan);
			tmpCell.setColumnSpan(1);
			if(!widget.isMobile()) {
				// Style alternates with the dimension's position and is skipped on mobile.
				tmpCell.setStyle(CubeExecutor.getBITableStyle().getDimensionCellStyle(tmpCell.getValue() instanceof Number, j % 2 == 1));
			}
			List<CBCell> cells = new ArrayList<CBCell>();
			cells.add(tmpCell);
			CBBoxElement boxElement = new CBBoxElement(cells);
			boxElement.setName(calDimensions[j].getName());
			boxElement.setType(7);
			if (!needSort){
				boxElement.setSortType(calDimensions[j].getSortType());
			} else {
				boxElement.setSortType(3);
			}
			tmpCell.setBoxElement(boxElement);
			tmpCells[tmpCell.getColumn()][tmpCell.getRow()] = tmpCell;
			beginRow += rowSpan;
		}
		
		//生成 底部指标区域
		String tmpTargetName = "";
		for(int j = 0; j < usedSumTarget.length; j++){
			CBCell tmpCell = new CBCell(usedSumTarget[j].getName());
			tmpCell.setColumn(0);
			// Target cells start at titleRow, the deepest header among all groups, whatever this
			// group's own depth.
			tmpCell.setRow(titleRow + j);
			tmpCell.setRowSpan(1);
			tmpCell.setColumnSpan(1);
			if(!widget.isMobile()) {
				tmpCell.setStyle(CubeExecutor.getBITableStyle().getDimensionCellStyle(tmpCell.getValue() instanceof Number, tmpCell.getRow() % 2 == 1));
			}
			List<CBCell> cells = new ArrayList<CBCell>();
			cells.add(tmpCell);
			CBBoxElement boxElement = new CBBoxElement(cells);
			tmpTargetName = usedSumTarget[j].getName();
			boxElement.setName(tmpTargetName);
			boxElement.setType(9);
			boxElement.setSortTargetName(tmpTargetName);
			boxElement.setSortTargetValue("[]");

			// Only the target named by the widget's target sort takes that sort's type; every
			// other target gets 3.
			if (this.widget.getTargetSort() != null && ComparatorUtils.equals(this.widget.getTargetSort().getName(), this.usedSumTarget[j].getName())) {
				boxElement.setSortType((Integer) this.widget.getTargetSort().getObject());
			} else {
				boxElement.setSortType(3);
			}

			tmpCell.setBoxElement(boxElement);
			tmpCells[tmpCell.getColumn()][tmpCell.getRow()] = tmpCell;
		}
	}

	/**
	 * Returns the used targets plus the widget's sort target and every target-filter key, each
	 * looked up in allSumTarget only when no used target has that name, so the query also computes
	 * values that are sorted or filtered on but not shown.
	 */
	private BISumaryTarget[] createTarget4Calculate() {
		List<BISumaryTarget> result = new ArrayList<BISumaryTarget>();
		for (int i = 0; i < usedSumTarget.length; i++) {
			result.add(usedSumTarget[i]);
		}
		if (widget.getTargetSort() != null) {
			String name = widget.getTargetSort().getName();
			boolean hasContained = false;
			for (int i = 0; i < usedSumTarget.length; i++) {
				if (ComparatorUtils.equals(usedSumTarget[i].getName(), name)) {
					hasContained = true;
				}
			}
			if (!hasContained) {
				for (int i = 0; i < allSumTarget.length; i++) {
					if (ComparatorUtils.equals(allSumTarget[i].getName(), name)) {
						result.add(allSumTarget[i]);
					}
				}
			}
		}
		Set<String> keySet = widget.getTargetFilterMap().keySet();
		for (String name : keySet) {
			boolean hasContained = false;
			for (int i = 0; i < usedSumTarget.length; i++) {
				if (ComparatorUtils.equals(usedSumTarget[i].getName(), name)) {
					hasContained = true;
				}
			}
			if (!hasContained) {
				for (int i = 0; i < allSumTarget.length; i++) {
					if (ComparatorUtils.equals(allSumTarget[i].getName(), name)) {
						result.add(allSumTarget[i]);
					}
				}
			}
		}
		return result.toArray(new BISumaryTarget[result.size()]);
	}

	@Override
	public Map<Integer, Node> getCubeNodes(){
		BIDesignSessionIDInfo executor = (BIDesignSessionIDInfo)SessionDealWith.getSessionIDInfor(sessionID);
		// Returns null without session info or without any dimension group, which
		// createCellElement turns into an empty grid.
		if(executor == null){
			return null;
		}
		if(columnData.getDimensionArrayLength() == 0 ){
			return null;
		}
		long time = System.currentTimeMillis();
		Map<Integer, Node> cubeNodes = new HashMap<Integer, Node>();
		// Keys are built only for used targets, while the query receives the longer list from
		// createTarget4Calculate.
		int targetNum = usedSumTarget.length;
		TargetGettingKey[] targetKeys = new TargetGettingKey[targetNum];
		for(int i = 0; i < targetNum; i++){
			targetKeys[i] = new TargetGettingKey(usedSumTarget[i].createSumaryKey(), usedSumTarget[i].getName());
		}
		cubeNodes = CubeIndexManager.getInstance().queryComplexPages(widget, createTarget4Calculate(), columnData, allDimensions,
				allSumTarget, targetKeys, page, bind, drill, sessionID, complexExpander, false);
		// Query time is printed to standard output.
		System.out.println(DateUtils.timeCostFrom(time) + ": cal time");
		return cubeNodes ;
	}

}
