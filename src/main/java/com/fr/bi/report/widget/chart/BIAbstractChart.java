/*
 * Base for charts that hold a style and a session. Subclasses choose their dimension and targets
 * through getUsedDimensions and getUsedTargets. The base uses those choices to query the cube,
 * clone a chart template from the chart factory, build a definition with one series per target,
 * and write target warn lines onto the value axis. style is filled by subclass parseJSON and
 * applied inside createChart. setSessionID must be called before the BIDesignSessionIDInfo
 * overload of getCubeNode, because that overload passes the stored string.
 */
package com.fr.bi.report.widget.chart;

import com.fr.base.FRContext;
import com.fr.base.Formula;
import com.fr.base.TableData;
import com.fr.base.chartdata.TopDefinition;
import com.fr.bi.constant.BIBaseConstant;
import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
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
import com.fr.chart.chartattr.ChartFactory;
import com.fr.chart.chartattr.Plot;
import com.fr.chart.chartattr.ValueAxis;
import com.fr.chart.chartdata.ChartSummaryColumn;
import com.fr.chart.chartdata.MoreNameCDDefinition;
import com.fr.data.impl.EmbeddedTableData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图表的公共部分：样式，从cube取数，建图
 */
public abstract class BIAbstractChart extends BIChartSetting {
    /**
     * Set by subclasses while parsing JSON. When it is null, createChart leaves the configured
     * default plot style.
     */
    protected BISingleAxisChartStyle style;
    /**
     * 取数时查询cube用的session，由ChartWidget在生成模板块时设置
     */
    private String sessionID;

    /**
     * Stores the session string that the BIDesignSessionIDInfo overload of getCubeNode uses for
     * cube queries.
     */
    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    /**
     * Returns the targets this chart draws, chosen by name from all targets. getCubeNode and the
     * series definition depend on it.
     */
    public abstract BISumaryTarget[] getUsedTargets(BISumaryTarget[] targets);

    /**
     * Returns at most the dimensions this chart uses. The shown implementations return zero or
     * one.
     */
    public abstract BIDimension[] getUsedDimensions(BIDimension[] dimensions);

    protected void dealWithChartStyle(Plot plot) {
        if (style != null) {
            style.dealWithPlot(plot);
        }
    }

    /**
     * Forwards to the String overload with the stored sessionID, not the given session object.
     */
    protected Node getCubeNode(BIDimension[] dimensions, BISumaryTarget[] targets, BITargetBind column, BITargetBind row, BIDesignSessionIDInfo session) {
        return getCubeNode(dimensions, targets, column, row, sessionID);
    }

    /**
     * 用到的维度和指标的全部结果(不分页)，经过维度的过滤和排序
     *
     * @param column 联动
     * @param row    钻取
     */
    public Node getCubeNode(BIDimension[] dimensions, BISumaryTarget[] targets, BITargetBind column, BITargetBind row, String sessionID) {
        BIDimension[] usedDimensions = getUsedDimensions(dimensions);
        // Queries with the used targets, the used dimensions passed twice, and the full targets
        // array.
        Node node = CubeIndexManager.getInstance().queryDesignNode(getUsedTargets(targets), usedDimensions, usedDimensions, targets,
                -1, true, column, row, sessionID);
        // Keys cover every target, not only the used ones, and are keyed by name. With a duplicate
        // name, the later target replaces the earlier one.
        Map<String, TargetGettingKey> keys = new HashMap<String, TargetGettingKey>();
        for (int i = 0; i < targets.length; i++) {
            keys.put(targets[i].getName(), new TargetGettingKey(targets[i].createSumaryKey(), targets[i].getName()));
        }
        node = node.createResultFilterNode(usedDimensions, keys);
        // When filtering yields null, an empty Node(null, null) is returned so callers get a node
        // to read.
        if (node == null) {
            return new Node(null, null);
        }
        node = node.createSortedNode(usedDimensions, keys);
        return node == null ? new Node(null, null) : node;
    }

    /**
     * 克隆出给定类型的图表，设好超链、默认风格和自己的样式
     */
    protected Chart createChart(int chartType, String dimension, String table) {
        // The define maps the type code to a chart-content group and an index inside that group.
        BIChartDefine chartDefine = CubeEngineUtils.getChartDefine(chartType);
        Chart[] charts = ChartFactory.getChartTypes(chartDefine.getChartContent());
        try {
            // Clones the array element so the settings below go onto a copy.
            Chart chart = (Chart) charts[chartDefine.getChartType()].clone();
            chart.setTitle(null);
            chart.getPlot().setHotHyperLink(BIBaseConstant.CHART.createChartHyperLink(dimension, null, table));
            chart.getPlot().setSeriesDragEnable(false);
            // The global default style is set before dealWithChartStyle, so a plotStyle chosen for
            // this chart overrides it.
            chart.getPlot().setPlotStyle(FBIConfig.getInstance().getDefaultStyle());
            dealWithChartStyle(chart.getPlot());
            return chart;
        } catch (CloneNotSupportedException e) {
            // On a clone failure the error is logged and null is returned, and callers then return
            // a null collection.
            FRContext.getLogger().error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * 分类是维度，每个指标一个系列
     */
    protected TopDefinition createMoreNameDefinition(BISumaryTarget[] targets, String dimension) {
        // Each target name serves as both column names. For example, targets [A, B] with dimension
        // D give series A and B over category D.
        MoreNameCDDefinition definition = new MoreNameCDDefinition();
        ChartSummaryColumn[] columns = new ChartSummaryColumn[targets.length];
        for (int i = 0; i < targets.length; i++) {
            columns[i] = new ChartSummaryColumn(targets[i].getName(), targets[i].getName(), BIBaseConstant.CHART.getChartDataFunction());
        }
        definition.setChartSummaryColumn(columns);
        // A null dimension leaves the category name unset. An empty targets array gives zero
        // columns.
        if (dimension != null) {
            definition.setCategoryName(dimension);
        }
        return definition;
    }

    /**
     * 指标的预警线画在图表的值轴上，规则同TiaoMutiTargetChart
     */
    protected void dealWithWarnLines(Chart chart, Node node, BISumaryTarget[] targets) {
        List<ChartAlertValue> alerts = new ArrayList<ChartAlertValue>();
        for (int i = 0; i < targets.length; i++) {
            // Targets without a style have no conditions and are skipped.
            if (targets[i].getStyle() == null) {
                continue;
            }
            TargetGettingKey key = new TargetGettingKey(targets[i].createSumaryKey(), targets[i].getName());
            TargetWarnLineCondition[] conditions = targets[i].getStyle().getWarnConditions();
            for (int m = 0; m < conditions.length; m++) {
                ChartAlertValue alert = new ChartAlertValue();
                alert.setLineColor(new AttrColor(conditions[m].getColor()));
                alert.setAlertContent(conditions[m].getName());
                String value;
                // Type 1 uses the condition's defined number, type 0 uses the node's average over
                // all children, and any other type uses the node's summary value, with null
                // treated as 0.
                if (conditions[m].getType() == 1) {
                    value = String.valueOf(conditions[m].getDefineNumber());
                } else if (conditions[m].getType() == 0) {
                    value = BIBaseConstant.DEFAULTNUMBERFORMAT.format(node.getAllChildAVGValue(key));
                } else {
                    Number n = node.getSumaryValue(key);
                    value = BIBaseConstant.DEFAULTNUMBERFORMAT.format(n == null ? 0 : n);
                }
                alert.setAlertValueFormula(new Formula(value));
                alerts.add(alert);
            }
        }
        // When no alerts are built, the y axis alert values are left untouched. Otherwise the y
        // axis is cast to ValueAxis.
        if (!alerts.isEmpty()) {
            ((ValueAxis) chart.getPlot().getyAxis()).setAlertValues(alerts.toArray(new ChartAlertValue[alerts.size()]));
        }
    }

    /**
     * 名字找不到的去掉
     */
    protected static BISumaryTarget[] findTargets(String[] names, BISumaryTarget[] targets) {
        // Keeps the order of names and drops names with no match. For example, names [A, X, B]
        // with X absent give [A, B], and a repeated name gives a repeated target.
        List<BISumaryTarget> list = new ArrayList<BISumaryTarget>();
        for (int i = 0; i < names.length; i++) {
            BISumaryTarget t = CubeEngineUtils.findDimensionByName(names[i], targets);
            if (t != null) {
                list.add(t);
            }
        }
        return list.toArray(new BISumaryTarget[list.size()]);
    }

    protected static BIDimension[] findDimensions(String name, BIDimension[] dimensions) {
        // A null name, or a name that is not found, gives an empty array. Otherwise the result is
        // a one-element array.
        BIDimension d = name == null ? null : CubeEngineUtils.findDimensionByName(name, dimensions);
        return d == null ? new BIDimension[0] : new BIDimension[]{d};
    }

    /**
     * 仪表板预览用的示例数据
     */
    @Override
    public TableData createPreviewTableData() {
        // Two fixed rows under a String column and a Double column, independent of any cube data.
        EmbeddedTableData tableData = new EmbeddedTableData();
        tableData.addColumn("地区", String.class);
        tableData.addColumn("销售额", Double.class);
        List list = new ArrayList();
        list.add("华东");
        list.add(1200d);
        tableData.addRow(list);
        list = new ArrayList();
        list.add("华北");
        list.add(860d);
        tableData.addRow(list);
        return tableData;
    }
}
