// Stand-in for the host platform's renderer: a page of a result report, holding the block parts placed on it.
package com.fr.page;

import com.fr.report.poly.ClippedPolyPage;
import com.fr.report.report.ResultReport;
import com.fr.report.stable.ReportSettings;

import java.util.ArrayList;
import java.util.List;

public class ReportPage implements ReportPageProvider {
    private ResultReport report;
    private int pageNumber;
    private ReportSettings reportSettings;
    private List<ClippedPolyPage> clippedPages = new ArrayList<ClippedPolyPage>();

    public ReportPage(ResultReport report, int pageNumber, int columnIndex, int rowIndex, ReportSettings reportSettings) {
        this.report = report;
        this.pageNumber = pageNumber;
        this.reportSettings = reportSettings;
    }

    public void addClippedPage(ClippedPolyPage page) {
        clippedPages.add(page);
    }

    public List<ClippedPolyPage> getClippedPages() {
        return clippedPages;
    }
}
