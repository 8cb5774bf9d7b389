/*
 * Running-sum calculated target: builds a sum-of-above key from the name, referenced target,
 * shared target map and start group.
 */
package com.fr.bi.report.data.target.cal;

import com.fr.bi.cube.engine.calculator.key.BITargetKey;
import com.fr.bi.cube.engine.calculator.key.cal.configuration.BISumOfAboveCalTargetKey;

public class BISumOfAboveConfiguredCalculateTarget extends BIConfiguredCalculateTarget{
	
	@Override
	public BITargetKey createSumaryKey() {
		return new BISumOfAboveCalTargetKey(getName(), getCalTargetName(), targetMap, getStart_group());
	}

}
