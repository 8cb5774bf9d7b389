/*
 * Reuses AxesMutiTargetChart's flattened targets and single dimension, building chart type 10.
 */
package com.fr.bi.report.widget.chart;

/**
 * 气泡图：各组指标依次是x、y和气泡大小
 */
public class BubbleTargetChart extends AxesMutiTargetChart {
	protected int getChartType() {
		return 10;
	}
}
