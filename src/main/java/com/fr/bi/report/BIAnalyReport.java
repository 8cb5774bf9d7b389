/*
 * Empty AnalyPolySheet subtype that BIAnalyResultWorkBook casts its reports to.
 */
package com.fr.bi.report;

import com.fr.report.poly.AnalyPolySheet;

/**
 * BI模板执行后的结果报表，放着各块的结果。
 */
public class BIAnalyReport extends AnalyPolySheet {

	public BIAnalyReport() {
	}
}
