// Stand-in for the host platform's renderer: the charts of one chart block, read by index.
package com.fr.base.chart;

public interface BaseChartCollection {

    int getChartCount();

    BaseChart getChartWithIndex(int index);
}
