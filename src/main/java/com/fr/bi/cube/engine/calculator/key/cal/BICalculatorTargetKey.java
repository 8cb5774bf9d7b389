/*
 * Base key for targets that are derived from the results of other targets instead of being
 * computed on the cube. Subclasses decide from the keys gathered so far whether their inputs are
 * ready, and then fill in values over a Node tree or a CrossNode tree. Every cube-side hook here
 * is empty or returns null or an empty array. Equality and hashing depend only on the concrete
 * class and targetName.
 */
package com.fr.bi.cube.engine.calculator.key.cal;

import com.fr.bi.cube.engine.calculator.SumaryCalculator;
import com.fr.bi.cube.engine.calculator.key.BITargetKey;
import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.result.CrossNode;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.result.SumaryContainer;
import com.fr.bi.data.BIAbstractTableDefine;
import com.fr.general.ComparatorUtils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * 计算指标的key：不在cube上计算，由其它指标的结果算出，结果写在createTargetKey下。
 */
public abstract class BICalculatorTargetKey extends BIAbstractTableDefine implements BITargetKey {
	private static final long serialVersionUID = 5021374960934117524L;

	/**
	 * Used for equality and hashing, and as the name of the key that results are written under.
	 */
	private String targetName;
	/**
	 * 指标名 -> TargetGettingKey
	 */
	protected Map targetMap;

	public BICalculatorTargetKey(String targetName, Map targetMap) {
		this.targetName = targetName;
		this.targetMap = targetMap;
	}

	public String getTargetName() {
		return targetName;
	}

	public TargetGettingKey createTargetKey() {
		// A new TargetGettingKey is built on each call, pairing this key with its name.
		return new TargetGettingKey(this, getTargetName());
	}

	public abstract boolean isAllFieldsReady(Set<TargetGettingKey> gotKeys);

	public abstract void calCalculateTarget(Node root);

	public abstract void calCalculateTarget(CrossNode node, TargetGettingKey key);

	@Override
	public BITargetKey[] createCalcualteTargets() {
		// An empty array means no further targets are spawned from this one.
		return new BITargetKey[0];
	}

	@Override
	public void calculateFilterIndex() {
	}

	@Override
	public void doCalculator(CubeTable table, SumaryContainer node) {
	}

	@Override
	public SumaryCalculator createSumaryCalculator(CubeTable table, SumaryContainer node) {
		// No cube summary calculator exists for a derived target, so null is returned.
		return null;
	}

	@Override
	public Double calculateChildNodes(TargetGettingKey key, Collection<Node> childs) {
		return null;
	}

	@Override
	public Double calculateChildNodesOnce(TargetGettingKey key, Collection<CrossNode> childs) {
		return null;
	}

	@Override
	public Double calculateChildNodes(Collection<Node> childs) {
		return null;
	}

	@Override
	public int hashCode() {
		return targetName == null ? 0 : targetName.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Comparing the exact classes keeps keys of different subclasses unequal even when their
		// names match. It also lets subclass equals cast the other object without a check once
		// this returns true.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return ComparatorUtils.equals(targetName, ((BICalculatorTargetKey) obj).targetName);
	}
}
