// Stand-in for the host platform's renderer: an executed analysis sheet, holding its result blocks.
package com.fr.report.poly;

import com.fr.report.block.AnalyPolyBlock;
import com.fr.report.elementcase.ElementCase;
import com.fr.report.report.ResultReport;
import com.fr.report.stable.ReportSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AnalyPolySheet implements ResultReport, Serializable {
    private List<AnalyPolyBlock> blocks = new ArrayList<AnalyPolyBlock>();
    private ReportSettings reportSettings = new ReportSettings();

    public AnalyPolySheet() {
    }

    public void addBlock(AnalyPolyBlock block) {
        blocks.add(block);
    }

    public AnalyPolyBlock getBlock(int index) {
        return blocks.get(index);
    }

    /**
     * The blocks that are cell grids.
     */
    public Iterator iteratorOfElementCase() {
        List<ElementCase> cases = new ArrayList<ElementCase>();
        for (AnalyPolyBlock block : blocks) {
            if (block instanceof ElementCase) {
                cases.add((ElementCase) block);
            }
        }
        return cases.iterator();
    }

    public ReportSettings getReportSettings() {
        return reportSettings;
    }

    public void setReportSettings(ReportSettings reportSettings) {
        this.reportSettings = reportSettings;
    }
}
