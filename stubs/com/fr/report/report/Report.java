// Stand-in for the host platform's renderer: a report (sheet) with its page settings.
package com.fr.report.report;

import com.fr.report.stable.ReportSettings;

public interface Report {

    ReportSettings getReportSettings();
}
