/*
 * Whole-column summary target: picks the summary key class from the configured summary type and
 * passes the same four arguments to each one.
 */
package com.fr.bi.report.data.target.cal;

import com.fr.bi.cube.engine.calculator.key.BITargetKey;
import com.fr.bi.cube.engine.calculator.key.cal.configuration.sumary.BIAvgOfAllKey;
import com.fr.bi.cube.engine.calculator.key.cal.configuration.sumary.BICountOfAllKey;
import com.fr.bi.cube.engine.calculator.key.cal.configuration.sumary.BIMaxOfAllKey;
import com.fr.bi.cube.engine.calculator.key.cal.configuration.sumary.BIMinOfAllKey;
import com.fr.bi.cube.engine.calculator.key.cal.configuration.sumary.BISumOfAllKey;

public class BISumaryOFAllConfiguredCalculateTarget extends BIConfiguredCalculateTarget{
	
	@Override
	public BITargetKey createSumaryKey() {
		// The literal comes first in each equals call, so a null summary type falls through
		// safely. For example "max" gives BIMaxOfAllKey, while null or an unknown string such as
		// "median" reaches the final line and gets the sum key.
		if("sum".equals(this.getSuamryType())){
			return new BISumOfAllKey(getName(), getCalTargetName(), targetMap, getStart_group());
		} else if("max".equals(this.getSuamryType())){			
			return new BIMaxOfAllKey(getName(), getCalTargetName(), targetMap, getStart_group());
		} else if("min".equals(this.getSuamryType())){			
			return new BIMinOfAllKey(getName(), getCalTargetName(), targetMap, getStart_group());
		} else if("count".equals(this.getSuamryType())){			
			return new BICountOfAllKey(getName(), getCalTargetName(), targetMap, getStart_group());
		} else if("avg".equals(this.getSuamryType())){			
			return new BIAvgOfAllKey(getName(), getCalTargetName(), targetMap, getStart_group());
		}
		return new BISumOfAllKey(getName(), getCalTargetName(), targetMap, getStart_group());
	}

}
