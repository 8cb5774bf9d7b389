/*
 * Chart widget that shares the summary widget's dimensions and targets and hands drawing choices
 * to the BIAbstractChart given at construction. parseJSON lets the parent read the data
 * definitions first, then passes "view" to the chart. The chart then picks the shown dimensions
 * and targets, builds the chart collection for the template block and produces the cube node.
 */
package com.fr.bi.report.widget;

import com.fr.bi.cube.engine.chart.PolyCubeChartBlock;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.report.widget.chart.BIAbstractChart;
import com.fr.bi.report.widget.chart.BIChartSetting;
import com.fr.json.JSONObject;
import com.fr.report.poly.TemplateBlock;

/**
 * 图表组件：维度和指标同表格，怎么画由"view"里的图表设置决定
 */
public class ChartWidget extends BISumaryWidget {
    private BIAbstractChart chart;

    public ChartWidget(BIAbstractChart chart) {
        this.chart = chart;
    }

    @Override
    public void parseJSON(JSONObject jo, long userId) throws Exception {
        super.parseJSON(jo, userId);
        if (jo.has("view")) {
            chart.parseJSON(jo.getJSONObject("view"));
        }
    }

    public BIChartSetting getChartSetting() {
        return chart;
    }

    @Override
    public void setSelectedSwitchable(String switchId) {
        chart.setSelectedSwitchable(switchId);
    }

    /**
     * 图表只有分类维度，没有列维度
     */
    @Override
    public BIDimension[] getUsedDimensions(boolean column) {
        // A chart has no column axis, so the column side is always an empty array.
        return column ? new BIDimension[0] : chart.getUsedDimensions(getDimensions());
    }

    @Override
    public BISumaryTarget[] getUsedTargets() {
        return chart.getUsedTargets(getTargets());
    }

    /**
     * 模板块带着图表，执行时由CubeChartExecutor填数据
     */
    @Override
    protected TemplateBlock createBIBlock(String sessionID) {
        // The chart gets the session ID before the block and its chart collection are built.
        chart.setSessionID(sessionID);
        PolyCubeChartBlock block = new PolyCubeChartBlock(this, sessionID);
        block.setChartCollection(chart.createChartCollection(getDimensions(), getTargets(), getWidgetName()));
        return block;
    }

    @Override
    public Object getCubeNode(String sessionID) {
        // Passes both the parsed binding, which may be null, and a new binding created on this
        // widget.
        return chart.getCubeNode(getDimensions(), getTargets(), getTargetBind(), new BITargetBind(this), sessionID);
    }
}
