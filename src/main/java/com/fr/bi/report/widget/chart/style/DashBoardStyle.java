package com.fr.bi.report.widget.chart.style;

/**
 * 仪表盘的样式
 */
public class DashBoardStyle extends BISingleAxisChartStyle {
}
