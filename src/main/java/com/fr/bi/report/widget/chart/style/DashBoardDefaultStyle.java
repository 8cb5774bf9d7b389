package com.fr.bi.report.widget.chart.style;

/**
 * 没有设置样式的仪表盘：绘图区保持全局默认风格
 */
public class DashBoardDefaultStyle extends DashBoardStyle {
}
