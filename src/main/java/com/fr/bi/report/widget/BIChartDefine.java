/*
 * Pairs a chart category string with an index into the chart types of that category. Both values
 * are fixed at construction and are only read back afterwards.
 */
package com.fr.bi.report.widget;

/**
 * 图表定义：宿主图表工厂的图表种类，以及该种类下取第几个子类型
 */
public class BIChartDefine {
    private String chartContent;
    private int chartType;

    public BIChartDefine(String chartContent, int chartType) {
        this.chartContent = chartContent;
        this.chartType = chartType;
    }

    /**
     * 传给ChartFactory.getChartTypes的图表种类
     */
    public String getChartContent() {
        return chartContent;
    }

    /**
     * ChartFactory.getChartTypes返回数组中的下标
     */
    public int getChartType() {
        return chartType;
    }
}
