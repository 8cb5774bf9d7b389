/*
 * Adds to a derived target the name of the one target it reads and the depth of the grouping level
 * it works within. The key is ready only once the reading target's key has been gathered. Both
 * fields are part of equality and hashing, on top of the inherited name and class check.
 */
package com.fr.bi.cube.engine.calculator.key.cal.configuration;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.calculator.key.cal.BICalculatorTargetKey;
import com.fr.general.ComparatorUtils;

import java.util.Map;
import java.util.Set;

/**
 * 配置类计算指标（排名、累计、所有值汇总、环比）：对calTargetName指标的值，在start_group层的分组内计算。
 */
public abstract class BIConfiguratedCalculatorTargetKey extends BICalculatorTargetKey {
	private static final long serialVersionUID = -6032590457823180342L;

	private String calTargetName;
	protected int start_group;

	public BIConfiguratedCalculatorTargetKey(String targetName, String calTargetName, Map targetMap, int start_group) {
		super(targetName, targetMap);
		this.calTargetName = calTargetName;
		this.start_group = start_group;
	}

	/**
	 * 被计算的指标的TargetGettingKey，没有时为null
	 */
	public Object getCalKey() {
		// Looks up the reading target's name in targetMap. A missing map or a missing entry gives
		// null.
		return targetMap == null ? null : targetMap.get(calTargetName);
	}

	@Override
	public boolean isAllFieldsReady(Set<TargetGettingKey> gotKeys) {
		// The result depends only on this single input, so the target is ready as soon as its key
		// is in gotKeys.
		return gotKeys.contains(getCalKey());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (calTargetName == null ? 0 : calTargetName.hashCode());
		result = prime * result + start_group;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		// The cast cannot fail, because super.equals has already confirmed that both objects have
		// the same class.
		BIConfiguratedCalculatorTargetKey other = (BIConfiguratedCalculatorTargetKey) obj;
		return start_group == other.start_group && ComparatorUtils.equals(calTargetName, other.calTargetName);
	}
}
