/*
 * Reuses AxesMutiTargetChart's flattened targets and single dimension, building chart type 11.
 */
package com.fr.bi.report.widget.chart;

/**
 * 散点图：各组指标依次是x和y
 */
public class XYSCATTERTargetChart extends AxesMutiTargetChart {
	protected int getChartType() {
		return 11;
	}
}
