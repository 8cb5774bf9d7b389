// Stand-in for the host platform's renderer: a book of named reports.
package com.fr.main;

import com.fr.report.report.Report;

public interface FineBook {

    int getReportCount();

    String getReportName(int index);

    Report getReport(int index);
}
