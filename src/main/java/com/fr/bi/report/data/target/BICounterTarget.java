/*
 * Counts rows of the "table_infor" column through a CountKey that carries the target's filter.
 */
package com.fr.bi.report.data.target;

import com.fr.bi.cube.engine.calculator.key.BITargetKey;
import com.fr.bi.cube.engine.calculator.key.single.CountKey;

/**
 * 记录数："table_infor"表的行数。
 */
public class BICounterTarget extends BIDimensionTarget {

	@Override
	public BITargetKey createSumaryKey() {
		return new CountKey(column.createColumnKey(), getTargetFilter());
	}
}
