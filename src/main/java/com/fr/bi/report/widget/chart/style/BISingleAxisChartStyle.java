/*
 * Holds an optional plot style number parsed from JSON. The number is applied to a Plot only when
 * one was given.
 */
package com.fr.bi.report.widget.chart.style;

import com.fr.chart.chartattr.Plot;
import com.fr.json.JSONObject;
import com.fr.json.JSONParser;

/**
 * 单值轴图表的样式：图表自己选的绘图风格，没有选时沿用全局默认风格
 */
public class BISingleAxisChartStyle implements JSONParser {
    /**
     * Sentinel meaning that no plot style was chosen.
     */
    private static final int NONE = -1;

    private int plotStyle = NONE;

    @Override
    public void parseJSON(JSONObject jo) throws Exception {
        // Without the key, plotStyle keeps its current value.
        if (jo.has("plotStyle")) {
            plotStyle = jo.getInt("plotStyle");
        }
    }

    /**
     * 把样式应用到图表的绘图区上
     */
    public void dealWithPlot(Plot plot) {
        // With NONE, the plot keeps whatever style it already had.
        if (plotStyle != NONE) {
            plot.setPlotStyle(plotStyle);
        }
    }
}
