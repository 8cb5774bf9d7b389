// Stand-in for the host platform's renderer: an executed plain sheet, one grid of cells.
package com.fr.report.worksheet;

import com.fr.report.cell.CellElement;
import com.fr.report.cellcase.CellCase;
import com.fr.report.report.ResultECReport;
import com.fr.report.stable.ReportSettings;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;

public abstract class AbstractResECWorkSheet implements ResultECReport, Serializable {
    private CellCase cellCase = new CellCase(null);
    private ReportSettings reportSettings = new ReportSettings();

    public void setCellCase(CellCase cellCase) {
        this.cellCase = cellCase;
    }

    public CellElement getCellElement(int column, int row) {
        return cellCase.get(column, row);
    }

    public Iterator iteratorOfElementCase() {
        return Collections.singletonList(this).iterator();
    }

    public ReportSettings getReportSettings() {
        return reportSettings;
    }

    public void setReportSettings(ReportSettings reportSettings) {
        this.reportSettings = reportSettings;
    }
}
