/*
 * Subclass of TiaoMutiTargetChart whose chart-type hook returns code 6.
 */
package com.fr.bi.report.widget.chart;

public class AccumulatedTiaoMutiTargetChart extends TiaoMutiTargetChart {
	/**
	 * 堆积条形图
	 */
	protected int getChartType(){
		return 6;
	}
}
