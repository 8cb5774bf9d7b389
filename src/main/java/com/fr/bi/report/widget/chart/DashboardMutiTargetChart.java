/*
 * Multi-target chart of type 7 whose parseJSON always leaves a dashboard style in the style field.
 * Without a "style" key it uses DashBoardDefaultStyle, which keeps plotStyle at its unset value,
 * so createChart keeps the global default plot style.
 */
package com.fr.bi.report.widget.chart;

import com.fr.bi.report.widget.chart.style.DashBoardDefaultStyle;
import com.fr.bi.report.widget.chart.style.DashBoardStyle;
import com.fr.json.JSONObject;

/**
 * 多个指标的仪表盘，样式同DashboardOneTargetChart
 */
public class DashboardMutiTargetChart extends TiaoMutiTargetChart {

	protected int getChartType() {
		return 7;
	}

	public void parseJSON(JSONObject jo) throws Exception {
		super.parseJSON(jo);
		if (jo.has("style")) {
			style = new DashBoardStyle();
			style.parseJSON(jo.getJSONObject("style"));
		} else {
			style = new DashBoardDefaultStyle();
		}
	}
}
