/*
 * Writes BI result cells as HTML by passing the repository, report index and report settings
 * unchanged to CellHtmlWriter, adding no behaviour of its own.
 */
package com.fr.bi.report.cell;

import com.fr.report.stable.ReportSettings;
import com.fr.stable.web.Repository;
import com.fr.web.core.chwriter.CellHtmlWriter;

/**
 * BI结果单元格的HTML输出。
 */
public class BICellWriter extends CellHtmlWriter {

	public BICellWriter(Repository repo, int reportIndex, ReportSettings reportSettings) {
		super(repo, reportIndex, reportSettings);
	}
}
