// Stand-in for the host platform's renderer: a template book; execute runs each report into an analysis result book.
package com.fr.main.impl;

import com.fr.main.TemplateWorkBook;
import com.fr.main.workbook.AnalyRWorkBook;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.report.report.TemplateReport;
import com.fr.stable.Actor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkBook implements TemplateWorkBook, Serializable {
    private List<TemplateReport> reports = new ArrayList<TemplateReport>();
    private Map parameterMap = new HashMap();

    public WorkBook() {
    }

    public void addReport(TemplateReport report) {
        reports.add(report);
        report.setTemplateWorkBook(this);
    }

    public int getReportCount() {
        return reports.size();
    }

    public String getReportName(int index) {
        // Here a name is derived from the report's position, so index 0 gives "sheet1". The
        // platform's WorkBook instead keeps a name given with each report.
        return "sheet" + (index + 1);
    }

    public TemplateReport getReport(int index) {
        return reports.get(index);
    }

    public void apply4Parameters(Map parameters) {
        if (parameters != null) {
            parameterMap.putAll(parameters);
        }
    }

    /**
     * The reports run with the applied parameters, overridden by the given ones.
     */
    public ResultWorkBook execute(Map parameters, Actor actor) {
        Map all = new HashMap(parameterMap);
        if (parameters != null) {
            all.putAll(parameters);
        }
        AnalyRWorkBook result = new AnalyRWorkBook(all);
        for (int i = 0; i < reports.size(); i++) {
            result.addReport(getReportName(i), reports.get(i).execute(all, actor));
        }
        return result;
    }
}
