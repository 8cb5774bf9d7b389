/*
 * Chart of type 4 with one dimension and at most one target, taken from the first entry of the
 * first dimension group and of the first target group. The dimension is the category and the
 * single target is the only series. createTableData queries the cube and converts the node to
 * table data, and it draws no warn lines.
 */
package com.fr.bi.report.widget.chart;

import com.fr.base.TableData;
import com.fr.base.chart.BaseChartCollection;
import com.fr.base.chartdata.TopDefinition;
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
 * 一个维度一个指标的饼图：每个维度值一块
 */
public class PIEOneTargetChart extends BIAbstractChart {
	/**
	 * Null when there is no dimension group or after a blank setSelectedSwitchable.
	 */
	private String dimension;
	/**
	 * Null when the first target group is missing or empty. getUsedTargets then returns an empty
	 * array.
	 */
	private String target;

	protected int getChartType() {
		return 4;
	}

	@Override
	public void parseJSON(JSONObject jo) throws Exception {
		super.parseJSON(jo);
		// Each guard checks both array levels, so empty groups leave the field unchanged.
		if (groups_of_dimensions.length > 0 && groups_of_dimensions[0].length > 0) {
			dimension = groups_of_dimensions[0][0];
		}
		if (groups_of_targets.length > 0 && groups_of_targets[0].length > 0) {
			target = groups_of_targets[0][0];
		}
		// Without a "style" key, style is not replaced here.
		if (jo.has("style")) {
			style = new BISingleAxisChartStyle();
			style.parseJSON(jo.getJSONObject("style"));
		}
	}

	/**
	 * 指标是值，row(维度)是分类
	 */
	protected TopDefinition crateChartOneValueDefinition(BISumaryTarget target, String row) {
		// A null target gives a definition with zero series.
		return createMoreNameDefinition(target == null ? new BISumaryTarget[0] : new BISumaryTarget[]{target}, row);
	}

	@Override
	public ChartCollection createChartCollection(BIDimension[] dimensions, BISumaryTarget[] targets, String table) {
		Chart chart = createChart(getChartType(), dimension, table);
		if (chart == null) {
			return null;
		}
		BISumaryTarget[] used = getUsedTargets(targets);
		// Only the first used target is passed. When none is found, a null target gives an empty
		// series list.
		chart.setFilterDefinition(crateChartOneValueDefinition(used.length == 0 ? null : used[0], dimension));
		return new ChartCollection(chart);
	}

	@Override
	public TableData createTableData(BIDimension[] dimensions, BISumaryTarget[] targets, BITargetBind column, BITargetBind row,
									 BIDesignSessionIDInfo session, BaseChartCollection chartCollection) {
		// getCubeNode with a session object queries with the stored sessionID.
		return CubeEngineUtils.nodesToTableData(getCubeNode(dimensions, targets, column, row, session), session,
				getUsedDimensions(dimensions), getUsedTargets(targets));
	}

	@Override
	public void setSelectedSwitchable(String id) {
		dimension = StringUtils.isBlank(id) ? null : id;
	}

	@Override
	public BISumaryTarget[] getUsedTargets(BISumaryTarget[] targets) {
		// A null target returns an empty array without a lookup. A name that is not found also
		// gives an empty array.
		return target == null ? new BISumaryTarget[0] : findTargets(new String[]{target}, targets);
	}

	@Override
	public BIDimension[] getUsedDimensions(BIDimension[] dimensions) {
		return findDimensions(dimension, dimensions);
	}
}
