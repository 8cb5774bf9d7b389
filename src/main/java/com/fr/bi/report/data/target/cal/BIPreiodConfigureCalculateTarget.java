/*
 * Period calculated target: builds a period key from its own name, the referenced target's name,
 * the shared target map and the start group.
 */
package com.fr.bi.report.data.target.cal;

import com.fr.bi.cube.engine.calculator.key.BITargetKey;
import com.fr.bi.cube.engine.calculator.key.cal.configuration.BIPeriodCalTargetKey;

public class BIPreiodConfigureCalculateTarget extends BIConfiguredCalculateTarget{
	
	@Override
	public BITargetKey createSumaryKey() {
		return new BIPeriodCalTargetKey(getName(), getCalTargetName(), targetMap, getStart_group());
	}

}
