// Stand-in for the host platform's renderer: a chart block of a poly template; it executes into a block of its chart data.
package com.fr.report.poly;

import com.fr.base.chart.BaseChartCollection;
import com.fr.report.core.block.BlockSequenceExecuter;
import com.fr.report.core.block.ChartBlockExecuter;
import com.fr.report.core.sheet.SheetExecuter;
import com.fr.report.report.TemplateReport;

import java.util.Map;

public class PolyChartBlock extends AbstractPolyBlock implements TemplateBlock {
    private BaseChartCollection chartCollection;

    public PolyChartBlock() {
    }

    public BaseChartCollection getChartCollection() {
        return chartCollection;
    }

    public void setChartCollection(BaseChartCollection chartCollection) {
        this.chartCollection = chartCollection;
    }

    public SheetExecuter createExecuter(TemplateReport report, Map parameters, BlockSequenceExecuter upperExecuter) {
        return new ChartBlockExecuter(report, this, parameters, upperExecuter);
    }
}
