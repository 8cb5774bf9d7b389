/*
 * Poly report block for a detail widget. It holds the widget, session ID and page, and when the
 * report engine asks for a sheet executor it returns a CubeDetailExecutor built from these, the
 * template block and the parameter map. Equality extends the base block check with a widget
 * comparison.
 */
package com.fr.bi.cube.engine.report.detail;

import com.fr.bi.report.widget.BIDetailWidget;
import com.fr.general.ComparatorUtils;
import com.fr.report.core.block.BlockSequenceExecuter;
import com.fr.report.core.sheet.SheetExecuter;
import com.fr.report.poly.AbstractPolyECBlock;
import com.fr.report.report.TemplateReport;

import java.util.Map;

public class PolyCubeDetailECBlock extends AbstractPolyECBlock {
    private static final long serialVersionUID = -7295150813914967051L;
    private String sessionID;
    private BIDetailWidget widget;
    private int page ;

    public PolyCubeDetailECBlock(BIDetailWidget widget, String sessionID, int page){
        this.widget = widget;
        this.sessionID = sessionID;
        this.page = page;
    }

    protected SheetExecuter createSheetExecuter(TemplateReport report,
                                                AbstractPolyECBlock template, Map paramMap,
                                                BlockSequenceExecuter paramerSequenceExecuter) {
        return new CubeDetailExecutor(report, widget, sessionID, template, paramMap, page);
    }

    @Override
    public boolean equals(Object obj){
        // The base block equality must hold and the widgets must match; session ID and page take
        // no part in the comparison.
        return super.equals(obj) && (obj instanceof PolyCubeDetailECBlock) && ComparatorUtils.equals(widget, ((PolyCubeDetailECBlock) obj).widget);
    }
}
