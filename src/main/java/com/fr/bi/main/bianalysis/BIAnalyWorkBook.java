/*
 * Contract for a result workbook that also holds BI analysis reports, which are added under a name
 * and read back by position.
 */
package com.fr.bi.main.bianalysis;

import com.fr.bi.report.BIAnalyReport;
import com.fr.main.workbook.ResultWorkBook;

public interface BIAnalyWorkBook extends ResultWorkBook {

    public BIAnalyReport getBIAnalyReport(int index);

    void addReport(String name, BIAnalyReport report);
}
