/*
 * Subclass of TiaoMutiTargetChart whose chart-type hook returns code 8.
 */
package com.fr.bi.report.widget.chart;

/**
 * 地图：维度是地区，第一组指标是地区上的值
 */
public class MapChart extends TiaoMutiTargetChart {
	protected int getChartType(){
		return 8;
	}
}
