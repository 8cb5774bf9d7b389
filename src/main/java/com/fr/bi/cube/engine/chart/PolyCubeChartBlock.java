/*
 * A chart block that, when executed, passes a clone of itself, its widget and its session id to a
 * new CubeChartExecutor. Table data bound during execution therefore goes onto the copy rather
 * than onto this template block.
 */
package com.fr.bi.cube.engine.chart;

import com.fr.bi.report.widget.ChartWidget;
import com.fr.report.core.block.BlockSequenceExecuter;
import com.fr.report.core.sheet.SheetExecuter;
import com.fr.report.poly.PolyChartBlock;
import com.fr.report.report.TemplateReport;

import java.util.Collections;
import java.util.Map;

/**
 * 
 * 最小粒度的图形block(执行时生成cube chart executor)
 * 
 */
public class PolyCubeChartBlock extends PolyChartBlock {
	
	private static final long serialVersionUID = -4978104545167751898L;
	
	private ChartWidget widget;
	private String sessionID;
	
	public PolyCubeChartBlock(ChartWidget widget,String sessionID){
		this.widget = widget;
		this.sessionID = sessionID;
	}

	@Override
	public SheetExecuter createExecuter(TemplateReport template,
			Map extendParas, BlockSequenceExecuter tplSeqExecuter) {
		PolyCubeChartBlock cChartBlock = null;
		try {
			// If cloning fails, creating the executor fails with an unchecked exception.
			cChartBlock = (PolyCubeChartBlock)this.clone();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// A null parameter map is replaced by an immutable empty map before it reaches the
		// executor.
		if(extendParas == null){
			extendParas = Collections.emptyMap();
		}
		return new CubeChartExecutor(template, cChartBlock, widget, sessionID,extendParas, tplSeqExecuter);
	}

}
