/*
 * Runs a BI template workbook. For each report in index order that implements BITemplateReport, it
 * calls execute4BI with the shared parameters and adds the result to a new BIAnalyResultWorkBook
 * under that report's name. Reports of other kinds are left out, so the result book can hold fewer
 * reports than the template.
 */
package com.fr.bi.report.core.cal.sheetcalculator;

import com.fr.bi.main.bianalysis.BIAnalyResultWorkBook;
import com.fr.bi.main.impl.BIWorkBook;
import com.fr.bi.report.BITemplateReport;
import com.fr.report.report.TemplateReport;

import java.util.Map;

/**
 * 执行BI模板book：每个BI报表执行后放进结果book。
 */
public class BIAnalyWorkBookExecutor {

	private BIWorkBook wb;
	private Map parameters;

	public BIAnalyWorkBookExecutor(BIWorkBook wb, Map parameters) {
		this.wb = wb;
		this.parameters = parameters;
	}

	public BIAnalyResultWorkBook execute() {
		BIAnalyResultWorkBook result = new BIAnalyResultWorkBook(parameters);
		for (int i = 0, count = wb.getReportCount(); i < count; i++) {
			TemplateReport report = wb.getReport(i);
			if (report instanceof BITemplateReport) {
				result.addReport(wb.getReportName(i), ((BITemplateReport) report).execute4BI(parameters));
			}
		}
		return result;
	}
}
