/*
 * Chart settings with one dimension and a flat list of every target name from every target group.
 * The dimension becomes the chart's category and each found target becomes a series.
 * createChartCollection builds the chart template. createTableData then queries the cube and adds
 * warn lines to the first chart of the collection it is given, so it expects the collection that
 * createChartCollection returned. Subclasses change only the chart type code.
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

import java.util.ArrayList;
import java.util.List;

/**
 * 坐标轴图：一个维度，各组指标(左值轴、右值轴...)依次作为系列
 */
public class AxesMutiTargetChart extends BIAbstractChart {
    /**
     * First name of the first dimension group. It stays null when there are no groups, and it is
     * also cleared by setSelectedSwitchable with a blank id.
     */
    private String dimension;
    /**
     * Starts as an empty array so getUsedTargets returns an empty result if parseJSON has not run.
     */
    private String[] target = new String[0];

    @Override
    public void parseJSON(JSONObject jo) throws Exception {
        super.parseJSON(jo);
        // Guards both levels, so an empty outer array or an empty first group leaves dimension
        // unchanged.
        if (groups_of_dimensions.length > 0 && groups_of_dimensions[0].length > 0) {
            dimension = groups_of_dimensions[0][0];
        }
        // Flattens the groups in order. For example, groups [[A, B], [C]] give target [A, B, C].
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < groups_of_targets.length; i++) {
            for (int j = 0; j < groups_of_targets[i].length; j++) {
                names.add(groups_of_targets[i][j]);
            }
        }
        target = names.toArray(new String[names.size()]);
        // Without a "style" key the field is left as it was, and a null style keeps the default
        // plot style.
        if (jo.has("style")) {
            style = new BISingleAxisChartStyle();
            style.parseJSON(jo.getJSONObject("style"));
        }
    }

    /**
     * Type code passed to createChart. Subclasses override it, for example 10 and 11.
     */
    protected int getChartType() {
        return 0;
    }

    @Override
    public ChartCollection createChartCollection(BIDimension[] dimensions, BISumaryTarget[] targets, String table) {
        Chart chart = createChart(getChartType(), dimension, table);
        // A null chart means the clone in createChart failed.
        if (chart == null) {
            return null;
        }
        chart.setFilterDefinition(createMoreNameDefinition(getUsedTargets(targets), dimension));
        return new ChartCollection(chart);
    }

    @Override
    public TableData createTableData(BIDimension[] dimensions, BISumaryTarget[] targets, BITargetBind column, BITargetBind row,
                                     BIDesignSessionIDInfo session, BaseChartCollection chartCollection) {
        BISumaryTarget[] usedTargets = getUsedTargets(targets);
        // This overload queries with the sessionID stored through setSessionID.
        Node node = getCubeNode(dimensions, targets, column, row, session);
        // Casts the collection's chart at index 0, so the collection must hold a Chart there.
        dealWithWarnLines((Chart) chartCollection.getChartWithIndex(0), node, usedTargets);
        return CubeEngineUtils.nodesToTableData(node, session, getUsedDimensions(dimensions), usedTargets);
    }

    @Override
    public void setSelectedSwitchable(String id) {
        // With a blank id, findDimensions returns an empty array and no category name is set.
        dimension = StringUtils.isBlank(id) ? null : id;
    }

    @Override
    public BISumaryTarget[] getUsedTargets(BISumaryTarget[] targets) {
        return findTargets(target, targets);
    }

    @Override
    public BIDimension[] getUsedDimensions(BIDimension[] dimensions) {
        return findDimensions(dimension, dimensions);
    }
}
