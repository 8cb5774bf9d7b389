/*
 * Reuses TiaoMutiTargetChart behaviour unchanged, only reporting chart type code 15.
 */
package com.fr.bi.report.widget.chart;

public class DonutMutiTargetChart extends TiaoMutiTargetChart {
	protected int getChartType(){
		return 15;
	}
}
