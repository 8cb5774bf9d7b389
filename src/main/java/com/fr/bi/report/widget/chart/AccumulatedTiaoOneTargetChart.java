/*
 * Makes TiaoOneTargetChart build chart type 6 for any target, so warn lines are still drawn.
 */
package com.fr.bi.report.widget.chart;

import com.fr.bi.report.data.target.BISumaryTarget;

public class AccumulatedTiaoOneTargetChart extends TiaoOneTargetChart {
	/**
	 * 堆积条形图
	 */
	protected int getChartType(BISumaryTarget bsumTarget){
		return 6;
	}
}
