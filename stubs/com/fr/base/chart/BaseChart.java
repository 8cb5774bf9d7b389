// Stand-in for the host platform's renderer: a chart as the base layer sees it (its data definition).
package com.fr.base.chart;

import com.fr.base.chartdata.TopDefinition;

public interface BaseChart {

    TopDefinition getFilterDefinition();
}
