/*
 * Runs one chart block of a BI widget. It resolves the design session from the stored session id,
 * builds the widget's table data, and binds that data to each chart in the template block before
 * the inherited chart execution runs. PolyCubeChartBlock passes a cloned block to every new
 * executor, so the data set here lands on that copy. Without a live session it returns null and
 * does not run the chart.
 */
package com.fr.bi.cube.engine.chart;

import com.fr.base.TableData;
import com.fr.base.chart.BaseChartCollection;
import com.fr.bi.cube.engine.store.StaticPageProvider;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.report.widget.BITargetBind;
import com.fr.bi.report.widget.ChartWidget;
import com.fr.bi.report.widget.chart.BIChartSetting;
import com.fr.chart.chartdata.TableDataDefinition;
import com.fr.report.block.ResultBlock;
import com.fr.report.core.block.BlockSequenceExecuter;
import com.fr.report.core.block.ChartBlockExecuter;
import com.fr.report.poly.PolyChartBlock;
import com.fr.report.report.TemplateReport;
import com.fr.stable.Actor;
import com.fr.web.core.SessionDealWith;

import java.util.Map;

/**
 * 
 * 一个图形属性对应一个工作簿执行器(因为工作簿执行器是可以跟图形模板一对多的)
 * 
 */
public class CubeChartExecutor extends ChartBlockExecuter {
	
	private static final long serialVersionUID = -8188108711134007280L;
	private ChartWidget widget;
	private String sessionID;
	
	public CubeChartExecutor(TemplateReport template, PolyChartBlock tplBlock,
			ChartWidget widget,String sessionID, Map extendParas, BlockSequenceExecuter tplSeqExecuter) {
		super(template, tplBlock, extendParas, tplSeqExecuter);
		this.widget = widget;
		this.sessionID = sessionID;
	}

	@Override
	public ResultBlock execute4Poly(Actor caller, long sessionTimeStamp) {
		// The cast assumes the session stored under this id is a BI design session; an id with no
		// session gives null here.
		BIDesignSessionIDInfo sessionInfo = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(sessionID);
		if(sessionInfo == null){
			return null;
		}
		BIChartSetting chartSetting = widget.getChartSetting();
		BITargetBind tBind = widget.getTargetBind();
		BITargetBind dBind = new BITargetBind(widget);
		BIDimension[] dimensions = widget.getDimensions();
		BISumaryTarget[] targets = widget.getTargets();
		BaseChartCollection collection = tplBlock.getChartCollection();
		// The page count is set to one before any data is built, so it is recorded even when the
		// widget has no chart setting.
		sessionInfo.setWidgetTotalPages(widget.getWidgetName(), new StaticPageProvider(1));
		if (chartSetting != null) {
			TableData data;
			// Preview mode uses the setting's preview data and does not use the dimensions,
			// targets or binds.
			if(sessionInfo.isDashboardPreviewed()){  
				data = chartSetting.createPreviewTableData();
			}else {
				data = chartSetting.createTableData(dimensions, targets, tBind, dBind, sessionInfo, collection);
			}
			// Every chart in the collection gets the same TableData instance; charts whose filter
			// definition is null are skipped.
			for (int i = 0, count = collection.getChartCount(); i < count; i++) {
		        TableDataDefinition tableDef = (TableDataDefinition) collection.getChartWithIndex(i).getFilterDefinition();
		        if (tableDef != null) {
		            tableDef.setTableData(data);
		        }
		    }
		}
		// This runs only after the data is bound, so the inherited execution reads the new table
		// data.
		return super.execute4Poly(caller, sessionTimeStamp);
	}

}
