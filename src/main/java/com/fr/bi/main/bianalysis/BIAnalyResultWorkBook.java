/*
 * Result workbook of an executed BI template. getBIAnalyReport casts each report, so a report of
 * another type at that index throws ClassCastException.
 */
package com.fr.bi.main.bianalysis;

import com.fr.bi.report.BIAnalyReport;
import com.fr.main.workbook.AnalyRWorkBook;

import java.util.Map;

/**
 * BI模板执行后的结果book。
 */
public class BIAnalyResultWorkBook extends AnalyRWorkBook implements BIAnalyWorkBook {
	private static final long serialVersionUID = 8832153609717242561L;

	public BIAnalyResultWorkBook(Map parameterMap) {
		super(parameterMap);
	}

	@Override
	public BIAnalyReport getBIAnalyReport(int index) {
		return (BIAnalyReport) getReport(index);
	}

	@Override
	public void addReport(String name, BIAnalyReport report) {
		super.addReport(name, report);
	}
}
