/*
 * Chart with one dimension and at most one target, taken from the first entry of the first
 * dimension group and of the first target group. The chart type comes from getChartType(target),
 * so subclasses can pick a type. The base returns 5 and the shown subclasses return 6 or 0.
 * createChartCollection builds the chart with the found target as its only series. createTableData
 * queries the cube, adds warn lines to chart 0 of the given collection unless the type is 15, and
 * converts the node to table data.
 */
package com.fr.bi.report.widget.chart;

import com.fr.base.TableData;
import com.fr.base.chart.BaseChartCollection;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.report.widget.BITargetBind;
import com.fr.bi.report.widget.chart.style.BISingleAxisChartStyle;
import com.fr.chart.chartattr.Chart;
import com.fr.chart.chartattr.ChartCollection;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;

/**
 * 一个维度一个指标的条形图
 */
public class TiaoOneTargetChart extends BIAbstractChart {
    /**
     * Null when no dimension group exists or after a blank setSelectedSwitchable.
     */
    private String dimension;
    /**
     * Null when the first target group is missing or empty.
     */
    private String target;

    @Override
    public void parseJSON(JSONObject jo) throws Exception {
        super.parseJSON(jo);
        // Both array levels are checked, so empty groups leave the field unchanged.
        if (groups_of_dimensions.length > 0 && groups_of_dimensions[0].length > 0) {
            dimension = groups_of_dimensions[0][0];
        }
        if (groups_of_targets.length > 0 && groups_of_targets[0].length > 0) {
            target = groups_of_targets[0][0];
        }
        // Without a "style" key, style keeps its previous value.
        if (jo.has("style")) {
            style = new BISingleAxisChartStyle();
            style.parseJSON(jo.getJSONObject("style"));
        }
    }

    /**
     * Receives the used target, or null when none is found. The base version ignores it and
     * returns 5.
     */
    protected int getChartType(BISumaryTarget target) {
        return 5;
    }

    /**
     * Picks the first used target, or null when the configured name is absent or unmatched.
     */
    private BISumaryTarget getUsedTarget(BISumaryTarget[] targets) {
        BISumaryTarget[] used = getUsedTargets(targets);
        return used.length == 0 ? null : used[0];
    }

    @Override
    public ChartCollection createChartCollection(BIDimension[] dimensions, BISumaryTarget[] targets, String table) {
        // The type is decided from the target actually found among the given targets.
        Chart chart = createChart(getChartType(getUsedTarget(targets)), dimension, table);
        if (chart == null) {
            return null;
        }
        // Passes the whole used array, which holds zero or one target.
        chart.setFilterDefinition(createMoreNameDefinition(getUsedTargets(targets), dimension));
        return new ChartCollection(chart);
    }

    @Override
    public TableData createTableData(BIDimension[] dimensions, BISumaryTarget[] targets, BITargetBind column, BITargetBind row,
                                     BIDesignSessionIDInfo session, BaseChartCollection chartCollection) {
        BISumaryTarget[] usedTargets = getUsedTargets(targets);
        // getCubeNode with a session object queries with the stored sessionID.
        Node node = getCubeNode(dimensions, targets, column, row, session);
        // 同TiaoMutiTargetChart，类型15(环形图)不画预警线
        if (getChartType(getUsedTarget(targets)) != 15) {
            // Casts chart 0 of the given collection, so it must be the Chart built by
            // createChartCollection.
            dealWithWarnLines((Chart) chartCollection.getChartWithIndex(0), node, usedTargets);
        }
        return CubeEngineUtils.nodesToTableData(node, session, getUsedDimensions(dimensions), usedTargets);
    }

    @Override
    public void setSelectedSwitchable(String id) {
        // A blank id clears the dimension, so getUsedDimensions then returns an empty array.
        dimension = StringUtils.isBlank(id) ? null : id;
    }

    @Override
    public BISumaryTarget[] getUsedTargets(BISumaryTarget[] targets) {
        // A null target gives an empty array without searching targets.
        return target == null ? new BISumaryTarget[0] : findTargets(new String[]{target}, targets);
    }

    @Override
    public BIDimension[] getUsedDimensions(BIDimension[] dimensions) {
        return findDimensions(dimension, dimensions);
    }
}
