/*
 * Reuses TiaoOneTargetChart, adding a getChartType taking a summary target that returns 15 for any
 * target.
 */
package com.fr.bi.report.widget.chart;

import com.fr.bi.report.data.target.BISumaryTarget;

public class DonutOneTargetChart extends TiaoOneTargetChart {
	protected int getChartType(BISumaryTarget bsumTarget){
		return 15;
	}
}
