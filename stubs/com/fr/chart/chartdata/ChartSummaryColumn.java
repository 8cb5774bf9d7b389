// Stand-in for the host platform's renderer: a summary (series) column of chart data.
package com.fr.chart.chartdata;

import com.fr.chart.base.DataFunction;

import java.io.Serializable;

public class ChartSummaryColumn implements Serializable {
    private String name;
    private String customName;
    private DataFunction function;

    public ChartSummaryColumn(String name, String customName, DataFunction function) {
        this.name = name;
        this.customName = customName;
        this.function = function;
    }
}
