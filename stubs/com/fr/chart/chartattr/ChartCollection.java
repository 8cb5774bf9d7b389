// Stand-in for the host platform's renderer: the charts of one chart block.
package com.fr.chart.chartattr;

import com.fr.base.chart.BaseChart;
import com.fr.base.chart.BaseChartCollection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChartCollection implements BaseChartCollection, Serializable {
    private List<Chart> charts = new ArrayList<Chart>();

    public ChartCollection(Chart chart) {
        charts.add(chart);
    }

    public int getChartCount() {
        return charts.size();
    }

    public BaseChart getChartWithIndex(int index) {
        return charts.get(index);
    }
}
