/*
 * Declares the single call by which a template report runs in BI mode, turning a parameter map
 * into a BIAnalyReport.
 */
package com.fr.bi.report;

import java.util.Map;

/**
 * 能按BI方式执行的模板报表。
 */
public interface BITemplateReport {

	public BIAnalyReport execute4BI(Map parameters);
}
