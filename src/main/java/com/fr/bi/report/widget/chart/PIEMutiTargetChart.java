/*
 * Subclass of TiaoMutiTargetChart whose chart-type hook returns code 4.
 */
package com.fr.bi.report.widget.chart;

public class PIEMutiTargetChart extends TiaoMutiTargetChart {
	/**
	 * 饼图
	 */
	protected int getChartType(){
		return 4;
	}
}
