// Stand-in for the host platform's renderer: a result book holding named analysis sheets and the parameters it was run with.
package com.fr.main.workbook;

import com.fr.report.report.ResultReport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnalyRWorkBook implements AnalyWorkBook, Serializable {
    private Map parameterMap;
    private List<String> names = new ArrayList<String>();
    private List<ResultReport> reports = new ArrayList<ResultReport>();

    public AnalyRWorkBook(Map parameterMap) {
        this.parameterMap = parameterMap;
    }

    public void addReport(String name, ResultReport report) {
        names.add(name);
        reports.add(report);
    }

    public int getReportCount() {
        return reports.size();
    }

    public String getReportName(int index) {
        return names.get(index);
    }

    public ResultReport getReport(int index) {
        return reports.get(index);
    }

    public ResultReport getResultReport(int index) {
        return getReport(index);
    }

    /**
     * The stand-in's result sheets hold cells only, no table data, so nothing is cleared.
     */
    public void clearAllTableData() {
    }

    /**
     * An index past the end (left by earlier removals) is ignored.
     */
    public void removeReport(int index) {
        if (index >= 0 && index < reports.size()) {
            names.remove(index);
            reports.remove(index);
        }
    }
}
