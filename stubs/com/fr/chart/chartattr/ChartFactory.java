// Stand-in for the host platform's renderer: the chart templates of a chart kind (8 sub-types, each a plot on a value axis).
package com.fr.chart.chartattr;

public class ChartFactory {
    private static final int SUB_TYPES = 8;

    public static Chart[] getChartTypes(String chartContent) {
        Chart[] charts = new Chart[SUB_TYPES];
        for (int i = 0; i < SUB_TYPES; i++) {
            charts[i] = new Chart(new Plot(new ValueAxis()));
        }
        return charts;
    }
}
