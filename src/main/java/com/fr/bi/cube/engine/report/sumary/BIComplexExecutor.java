/*
 * Base for summary executors whose dimensions are split into regions: subclasses report per-region
 * results through getCubeNodes and column counts through the two getNodesTotalLength forms, one
 * ignoring the expand state and one following it.
 */
package com.fr.bi.cube.engine.report.sumary;

import com.fr.bi.cube.engine.result.ComplexExpander;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.report.widget.BITargetBind;
import com.fr.bi.report.widget.TableWidget;

import java.util.Map;

/**
 * 复杂表（维度分成几个区域）的执行器，每个区域一个结果节点。
 */
public abstract class BIComplexExecutor<T> extends BIBaseExecutor<T> {

	/**
	 * Expand state for every region; its x and y expanders are looked up by region index.
	 */
	protected ComplexExpander complexExpander;

	protected BIComplexExecutor(TableWidget widget, BIDimension[] allDimensions, BISumaryTarget[] usedSumTarget,
								BISumaryTarget[] allSumTarget, int page, BITargetBind bind, BITargetBind drill,
								String sessionID, ComplexExpander complexExpander) {
		// The base class gets null as its final argument; this class keeps its expand state in
		// complexExpander instead.
		super(widget, allDimensions, usedSumTarget, allSumTarget, page, bind, drill, sessionID, null);
		this.complexExpander = complexExpander;
	}

	/**
	 * 各区域都展开时的总列数
	 */
	public abstract int getNodesTotalLength(T[] nodes);

	/**
	 * 按展开状态的总列数
	 */
	public abstract int getNodesTotalLength(T[] nodes, ComplexExpander expander, Integer[] regionIndexes);

	/**
	 * 区域序号到该区域的结果
	 */
	public abstract Map<Integer, T> getCubeNodes();
}
