/*
 * Builds a chart from one category dimension and an ordered list of summary targets, read from the
 * first dimension group and first target group of the widget JSON. parseJSON fills the shared
 * fields dimension and target, so it must run before the other methods. createChartCollection then
 * clones a chart template and gives it one summary column per target name, with the dimension as
 * category. createTableData reads the cube node, turns each target's warning conditions into alert
 * lines on the y axis, and converts the node into table data. setSelectedSwitchable swaps the
 * category dimension for later calls.
 */
package com.fr.bi.report.widget.chart;

import com.fr.base.FRContext;
import com.fr.base.Formula;
import com.fr.base.TableData;
import com.fr.base.chart.BaseChartCollection;
import com.fr.base.chartdata.TopDefinition;
import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.report.data.target.style.TargetWarnLineCondition;
import com.fr.bi.report.widget.BIChartDefine;
import com.fr.bi.report.widget.BITargetBind;
import com.fr.bi.report.widget.chart.style.BISingleAxisChartStyle;
import com.fr.bi.web.fs.FBIConfig;
import com.fr.chart.base.AttrColor;
import com.fr.chart.chartattr.Chart;
import com.fr.chart.chartattr.ChartAlertValue;
import com.fr.chart.chartattr.ChartCollection;
import com.fr.chart.chartattr.ChartFactory;
import com.fr.chart.chartattr.ValueAxis;
import com.fr.chart.chartdata.ChartSummaryColumn;
import com.fr.chart.chartdata.MoreNameCDDefinition;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TiaoMutiTargetChart extends BIAbstractChart {
    /**
     * Category dimension name; null when the first dimension group is empty or
     * setSelectedSwitchable gets a blank id, and then no category is set and getUsedDimensions
     * returns an empty array.
     */
    private String dimension;
    /**
     * Starts empty, so every loop over target runs zero times until parseJSON assigns the first
     * target group.
     */
    private String[] target = new String[0];

    @Override
    public void parseJSON(JSONObject jo) throws Exception {
        super.parseJSON(jo);
        // Both checks guard against an empty outer array and an empty first group; in either case
        // dimension keeps its previous value.
        if (groups_of_dimensions.length > 0 && groups_of_dimensions[0].length > 0) {
            dimension = groups_of_dimensions[0][0];
        }
        if (groups_of_targets.length > 0) {
            target = groups_of_targets[0];
        }
        // The style is replaced only when the JSON carries one; otherwise the inherited style
        // stays.
        if (jo.has("style")) {
            style = new BISingleAxisChartStyle();
            style.parseJSON(jo.getJSONObject("style"));
        }

    }

    /**
     * Selects the chart definition through CubeEngineUtils.getChartDefine; createTableData skips
     * warning lines only when this returns 15, so 5 keeps them on.
     */
    protected int getChartType() {
        return 5;
    }

    @Override
    public ChartCollection createChartCollection(BIDimension[] dimensions, BISumaryTarget[] targets, String table) {
        // Entries stay null for names with no matching target; crateChartMoreValueDefinition falls
        // back to the raw name for those.
        BISumaryTarget[] dts = new BISumaryTarget[target.length];
        for (int i = 0; i < target.length; i++) {
            dts[i] = CubeEngineUtils.findDimensionByName(target[i], targets);
        }
        BIChartDefine chartDefine = CubeEngineUtils.getChartDefine(getChartType());
        Chart[] charts = ChartFactory.getChartTypes(chartDefine.getChartContent());
        Chart chart;
        try {
            // The clone is edited, not the entry in the array that ChartFactory returned.
            chart = (Chart) charts[chartDefine.getChartType()].clone();
            chart.setTitle(null);
            chart.getPlot().setHotHyperLink(BIBaseConstant.CHART.createChartHyperLink(dimension, null, table));
            chart.getPlot().setSeriesDragEnable(false);
            chart.getPlot().setPlotStyle(FBIConfig.getInstance().getDefaultStyle());
            this.dealWithChartStyle(chart.getPlot());
            ChartCollection collection = new ChartCollection(chart);

            chart.setFilterDefinition(crateChartMoreValueDefinition(dts, dimension));
            return collection;
        } catch (CloneNotSupportedException e) {
            FRContext.getLogger().error(e.getMessage(), e);
        }

        // Reached only when cloning fails, so callers can receive null.
        return null;
    }

    private TopDefinition crateChartMoreValueDefinition(BISumaryTarget[] dts, String dimension_name) {

        TopDefinition result;
        MoreNameCDDefinition moreNameCDDefinition;

        moreNameCDDefinition = new MoreNameCDDefinition();


        int tl = dts.length;
        if (tl > 0) {
            ChartSummaryColumn[] t = new ChartSummaryColumn[tl];
            for (int i = 0; i < tl; i++) {
                // Keeps one column per name even when the lookup failed; with target {"a","b"} and
                // only "a" found, the columns are a's getName() and the raw "b".
                String name = dts[i] != null ? dts[i].getName() : target[i];
                t[i] = new ChartSummaryColumn(name, name, BIBaseConstant.CHART.getChartDataFunction());
            }
            moreNameCDDefinition.setChartSummaryColumn(t);
        } else {
            // With no targets the definition still gets an empty column array rather than none.
            moreNameCDDefinition.setChartSummaryColumn(new ChartSummaryColumn[0]);
        }


        // A null dimension leaves the category name unset.
        if (dimension_name != null) {
            moreNameCDDefinition.setCategoryName(dimension_name);
        }
        result = moreNameCDDefinition;

        return result;
    }

    @Override
    public TableData createTableData(BIDimension[] dimensions, BISumaryTarget[] targets, BITargetBind column, BITargetBind row, BIDesignSessionIDInfo sessionId, BaseChartCollection chartCollection) {
        BISumaryTarget[] usedTargets = this.getUsedTargets(targets);
        BIDimension[] usedDimenisons = this.getUsedDimensions(dimensions);
        // The node is built from all passed dimensions and targets, not just the used ones.
        Node node = getCubeNode(dimensions, targets, column, row, sessionId);
        List<ChartAlertValue> charts = new ArrayList<ChartAlertValue>();
        Chart chart = (Chart) chartCollection.getChartWithIndex(0);
        ValueAxis valueAxis = (ValueAxis) chart.getPlot().getyAxis();
        // When the type is 15, no alert lines are built.
        if(this.getChartType() != 15) {
            for (int i = 0; i < usedTargets.length; i++) {
                //处理预警信息
                if(usedTargets[i] != null && usedTargets[i].getStyle() != null) {
                    TargetWarnLineCondition[] warnLineConditions = usedTargets[i].getStyle().getWarnConditions();
                    for (int m = 0; m < warnLineConditions.length; m++) {
                        ChartAlertValue alert = new ChartAlertValue();
                        alert.setLineColor(new AttrColor(warnLineConditions[m].getColor()));
                        alert.setAlertContent(warnLineConditions[m].getName());
                        // Type 1 uses the condition's fixed number, type 0 the average over the
                        // node's children for this target, and any other type the node's summary
                        // value for it.
                        if (warnLineConditions[m].getType() == 1) {
                            alert.setAlertValueFormula(new Formula(String.valueOf(warnLineConditions[m].getDefineNumber())));
                        } else if (warnLineConditions[m].getType() == 0) {
                            Double avg = node.getAllChildAVGValue(new TargetGettingKey(usedTargets[i].createSumaryKey(), usedTargets[i].getName()));
                            alert.setAlertValueFormula(new Formula(String.valueOf(BIBaseConstant.DEFAULTNUMBERFORMAT.format(avg))));
                        } else {
                            Number target = node.getSumaryValue(new TargetGettingKey(usedTargets[i].createSumaryKey(), usedTargets[i].getName()));
                            if (target == null) {
                                // A missing summary is treated as 0 so the formatter gets a
                                // number.
                                target = 0;
                            }
                            alert.setAlertValueFormula(new Formula(String.valueOf(BIBaseConstant.DEFAULTNUMBERFORMAT.format(target))));
                        }
                        charts.add(alert);
                    }
                }
            }
            // Alerts are set only when at least one was built, so with none the axis keeps
            // whatever alert values it already had.
            if(!charts.isEmpty()) {
                valueAxis.setAlertValues(charts.toArray(new ChartAlertValue[charts.size()]));
            }
        }
        // Columns come from findTargets over the target names, paired with the used dimensions.
        return CubeEngineUtils.nodesToTableData(node, sessionId, usedDimenisons, findTargets(target, targets));
    }

    @Override
    public void setSelectedSwitchable(String id) {
        // A blank id clears the category instead of storing an empty name.
        if (StringUtils.isBlank(id)) {
            dimension = null;
        } else {
            dimension = id;
        }
    }

    @Override
    public BISumaryTarget[] getUsedTargets(BISumaryTarget[] targets) {
        // Keeps the order and length of target, like the lookup in createChartCollection; a name
        // with no target gives null, which createTableData leaves out of the table columns.
        BISumaryTarget[] dts = new BISumaryTarget[target.length];
        for (int i = 0; i < target.length; i++) {
            dts[i] = CubeEngineUtils.findDimensionByName(target[i], targets);
        }
        return dts;
    }

    @Override
    public BIDimension[] getUsedDimensions(BIDimension[] dimensions) {
        List<BIDimension> list = new ArrayList<BIDimension>();
        // The lookup result is cast to BIDimension and added even if it is null.
        if (dimension != null) {
            list.add((BIDimension) CubeEngineUtils.findDimensionByName(dimension, dimensions));
        }
        return list.toArray(new BIDimension[list.size()]);
    }
}
