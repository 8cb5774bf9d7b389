/*
 * Makes TiaoOneTargetChart use chart type 0 for any target, keeping its warn lines.
 */
package com.fr.bi.report.widget.chart;

import com.fr.bi.report.data.target.BISumaryTarget;

public class AxesOneTargetChart extends TiaoOneTargetChart {
	/**
	 * 坐标轴图只有一个指标时就是柱形图
	 */
	protected int getChartType(BISumaryTarget bsumTarget){
		return 0;
	}
}
