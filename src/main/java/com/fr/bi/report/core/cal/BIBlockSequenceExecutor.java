/*
 * Runs each block of a BIPolyWorkSheet in index order and gathers the results into one
 * BIAnalyReport through a BIAnalyReportExecutor. Both public entry points build a fresh executor
 * from the stored sheet and parameters and share one private loop. execute4BI takes the actor from
 * the executor itself, while execute(Actor) uses the caller's actor. For every block the expand
 * pass must run before the poly pass, because the long it returns is handed to execute4Poly.
 */
package com.fr.bi.report.core.cal;

import com.fr.bi.report.BIAnalyReport;
import com.fr.bi.report.core.cal.blockcalculator.BIAnalyReportExecutor;
import com.fr.bi.report.poly.BIPolyWorkSheet;
import com.fr.report.core.block.BlockSequenceExecuter;
import com.fr.report.core.sheet.SheetExecuter;
import com.fr.report.report.ResultReport;
import com.fr.stable.Actor;

import java.util.Map;

/**
 * 依次执行BI模板的各块，结果放进一个BIAnalyReport。
 */
public class BIBlockSequenceExecutor extends BlockSequenceExecuter {
	private static final long serialVersionUID = -2047563198416377924L;

	private BIPolyWorkSheet ws;
	private Map parameters;

	public BIBlockSequenceExecutor(BIPolyWorkSheet ws, Map parameters) {
		this.ws = ws;
		this.parameters = parameters;
	}

	public BIAnalyReport execute4BI() {
		BIAnalyReportExecutor executor = new BIAnalyReportExecutor(ws, parameters);
		return execute(executor, executor.getExeType());
	}

	public ResultReport execute(Actor actor) {
		return execute(new BIAnalyReportExecutor(ws, parameters), actor);
	}

	private BIAnalyReport execute(BIAnalyReportExecutor executor, Actor actor) {
		for (int i = 0, count = ws.getBlockCount(); i < count; i++) {
			SheetExecuter se = executor.createExecuter(ws.getBlock(i), this);
			long t = se.execute4Expand(actor);
			// Each result is stored under its block's index, so block 0's result goes to slot 0.
			executor.addResult(i, se.execute4Poly(actor, t));
		}
		return executor.result();
	}
}
