/*
 * Configures a single-target dashboard (meter) chart on top of the pie single-target chart. It
 * reports chart type code 7, picks its style from the incoming JSON, wraps each target and row in
 * a meter data definition, and supplies a small embedded table for previews.
 */
package com.fr.bi.report.widget.chart;

import com.fr.base.TableData;
import com.fr.base.chartdata.TopDefinition;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.report.widget.chart.style.DashBoardDefaultStyle;
import com.fr.bi.report.widget.chart.style.DashBoardStyle;
import com.fr.chart.chartdata.MeterTableDefinition;
import com.fr.data.impl.EmbeddedTableData;
import com.fr.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class DashboardOneTargetChart extends PIEOneTargetChart{
	
	protected int getChartType() {
		return 7;
	}
	public void parseJSON(JSONObject jo) throws Exception{
		// The parent parses first, and style is assigned afterwards, so the dashboard style chosen
		// here is the one that remains.
		super.parseJSON(jo);
		if(jo.has("style")){
			style = new DashBoardStyle();
			style.parseJSON(jo.getJSONObject("style"));
		} else{
			style = new DashBoardDefaultStyle();
		}
	}
	
	protected TopDefinition crateChartOneValueDefinition(BISumaryTarget target, String row) {
		MeterTableDefinition chartOneValueDefinition = new  MeterTableDefinition();
		// A null target leaves the value unset and a null row leaves the name unset; both are
		// checked independently.
		if(target != null){
			chartOneValueDefinition.setValue(target.getName());
		}
		if(row != null){
			chartOneValueDefinition.setName(row);
		}
		return chartOneValueDefinition;
	}
	
	@Override
	public TableData createPreviewTableData() {
		// The preview has two rows of a text column and a Double ratio column, holding 0.723 and
		// 0.596.
		EmbeddedTableData tableData = new EmbeddedTableData();
		tableData.addColumn("姓名", String.class);
		tableData.addColumn("利润率", Double.class);
		List list = new ArrayList();
		list.add("张三");
		list.add(0.723d);
		tableData.addRow(list);
		list = new ArrayList();
		list.add("李四");
		list.add(0.596d);
		tableData.addRow(list);
		return tableData;
	}
}
