// Stand-in for the host platform's renderer: a poly template report, holding its blocks, its book and its page settings.
package com.fr.report.poly;

import com.fr.main.TemplateWorkBook;
import com.fr.report.report.TemplateReport;
import com.fr.report.stable.ReportSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPolyReport implements TemplateReport, Serializable {
    private List<TemplateBlock> blocks = new ArrayList<TemplateBlock>();
    private TemplateWorkBook book;
    private ReportSettings reportSettings = new ReportSettings();

    public void addBlock(TemplateBlock block) {
        blocks.add(block);
    }

    public TemplateBlock getBlock(int index) {
        return blocks.get(index);
    }

    public int getBlockCount() {
        return blocks.size();
    }

    public TemplateWorkBook getBook() {
        return book;
    }

    public void setBook(TemplateWorkBook book) {
        this.book = book;
    }

    public ReportSettings getReportSettings() {
        return reportSettings;
    }

    /**
     * Gives the executed sheet this report's page settings.
     */
    public void copyReportAttr(AnalyPolySheet sheet) {
        sheet.setReportSettings(reportSettings);
    }
}
