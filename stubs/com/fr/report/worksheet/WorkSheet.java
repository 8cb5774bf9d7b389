// Stand-in for the host platform's renderer: a plain (non-poly) template sheet.
package com.fr.report.worksheet;

import com.fr.report.report.Report;
import com.fr.report.stable.ReportSettings;

import java.io.Serializable;

public class WorkSheet implements Report, Serializable {
    private ReportSettings reportSettings = new ReportSettings();

    public ReportSettings getReportSettings() {
        return reportSettings;
    }

    /**
     * Gives the result sheet this sheet's page settings; the cells are the executer's.
     */
    public void cloneWithoutCellCase(AbstractResECWorkSheet sheet) throws CloneNotSupportedException {
        sheet.setReportSettings(reportSettings);
    }
}
