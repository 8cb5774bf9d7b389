/*
 * Summarises a column according to summaryType. "count" gives a CountKey, "avg" gives an AvgKey
 * named after the target, and any other type, including the default "sum", gives a SumKey. Each
 * key carries the target filter.
 */
package com.fr.bi.report.data.target;

import com.fr.bi.cube.engine.calculator.key.BITargetKey;
import com.fr.bi.cube.engine.calculator.key.single.AvgKey;
import com.fr.bi.cube.engine.calculator.key.single.CountKey;
import com.fr.bi.cube.engine.calculator.key.single.SumKey;
import com.fr.bi.cube.engine.store.ColumnKey;
import com.fr.bi.data.BIDataColumn;

/**
 * 字段的汇总：count计数，avg平均，其它求和。
 */
public class BINumberTarget extends BIDimensionTarget {

	public BINumberTarget() {
	}

	/**
	 * Builds a target in code without JSON; no filter is set, so getTargetFilter returns null.
	 */
	public BINumberTarget(String name, BIDataColumn column, String summaryType) {
		setName(name);
		this.column = column;
		this.summaryType = summaryType;
	}

	@Override
	public BITargetKey createSumaryKey() {
		ColumnKey ck = column.createColumnKey();
		if ("count".equals(summaryType)) {
			return new CountKey(ck, getTargetFilter());
		}
		if ("avg".equals(summaryType)) {
			return new AvgKey(ck, getTargetFilter(), getName());
		}
		return new SumKey(ck, getTargetFilter());
	}
}
