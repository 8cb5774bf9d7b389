// Stand-in for the host platform's renderer: one chart (title, plot, data definition).
package com.fr.chart.chartattr;

import com.fr.base.chart.BaseChart;
import com.fr.base.chartdata.TopDefinition;

import java.io.Serializable;

public class Chart implements BaseChart, Cloneable, Serializable {
    private String title;
    private Plot plot;
    private TopDefinition filterDefinition;

    public Chart(Plot plot) {
        this.plot = plot;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Plot getPlot() {
        return plot;
    }

    public void setFilterDefinition(TopDefinition filterDefinition) {
        this.filterDefinition = filterDefinition;
    }

    public TopDefinition getFilterDefinition() {
        return filterDefinition;
    }

    public Object clone() throws CloneNotSupportedException {
        Chart cloned = (Chart) super.clone();
        cloned.plot = (Plot) plot.clone();
        return cloned;
    }
}
