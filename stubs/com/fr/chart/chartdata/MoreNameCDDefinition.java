// Stand-in for the host platform's renderer: chart data of one category column and several summary (series) columns.
package com.fr.chart.chartdata;

public class MoreNameCDDefinition extends TableDataDefinition {
    private ChartSummaryColumn[] chartSummaryColumn = new ChartSummaryColumn[0];
    private String categoryName;

    public void setChartSummaryColumn(ChartSummaryColumn[] chartSummaryColumn) {
        this.chartSummaryColumn = chartSummaryColumn;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }
}
