/*
 * Identifies one target's values in result nodes by pairing its calculation key with its name, so
 * two targets that share a calculation key stay apart when their names differ.
 */
package com.fr.bi.cube.engine.calculator.key;

import com.fr.general.ComparatorUtils;

import java.io.Serializable;

/**
 * 取指标值用的key：指标的计算key加指标名，结果节点里的汇总值按它存取。
 */
public class TargetGettingKey implements Serializable {
	private static final long serialVersionUID = -2468357920475301845L;

	private BITargetKey targetKey;
	private String targetName;

	public TargetGettingKey(BITargetKey targetKey, String targetName) {
		this.targetKey = targetKey;
		this.targetName = targetName;
	}

	public BITargetKey getTargetKey() {
		return targetKey;
	}

	public String getTargetName() {
		return targetName;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Both fields are hashed null-safely, matching equals, so instances work as hash keys even
		// with a null key or name.
		result = prime * result + (targetKey == null ? 0 : targetKey.hashCode());
		result = prime * result + (targetName == null ? 0 : targetName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Uses getClass rather than instanceof, so a subclass instance never equals a plain
		// TargetGettingKey.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		TargetGettingKey other = (TargetGettingKey) obj;
		return ComparatorUtils.equals(targetKey, other.targetKey) && ComparatorUtils.equals(targetName, other.targetName);
	}

	@Override
	public String toString() {
		// Only the name is shown, and it may be null.
		return targetName;
	}
}
