/*
 * Declares what a target's calculation key must do: sum itself over a cube table into a result
 * node, create the keys that are actually calculated on the cube, and combine the children's
 * values into a parent's value, either per getting key or over Node or CrossNode children. It is
 * also a table define and serializable.
 */
package com.fr.bi.cube.engine.calculator.key;

import com.fr.bi.cube.engine.calculator.SumaryCalculator;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.result.CrossNode;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.result.SumaryContainer;
import com.fr.bi.data.BITableDefine;

import java.io.Serializable;
import java.util.Collection;

/**
 * 指标的计算key：在表上算出汇总值，并由子节点合计出父节点的值。
 */
public interface BITargetKey extends BITableDefine, Serializable {

	/**
	 * 计算前准备过滤的index
	 */
	public void calculateFilterIndex();

	public void doCalculator(CubeTable table, SumaryContainer node);

	public SumaryCalculator createSumaryCalculator(CubeTable table, SumaryContainer node);

	/**
	 * 实际要在cube上计算的key
	 */
	public BITargetKey[] createCalcualteTargets();

	public int getSumaryType();

	public Double calculateChildNodes(TargetGettingKey key, Collection<Node> childs);

	public Double calculateChildNodesOnce(TargetGettingKey key, Collection<CrossNode> childs);

	public Double calculateChildNodes(Collection<Node> childs);
}
