/*
 * Runs a poly sheet in two ways, BI analysis and ordinary report execution. Both pass the sheet
 * and the parent parameter map to a new BIBlockSequenceExecutor. The template workbook getter and
 * setter cast to and forward from the inherited book slot.
 */
package com.fr.bi.report.poly;

import com.fr.bi.report.BIAnalyReport;
import com.fr.bi.report.BITemplateReport;
import com.fr.bi.report.core.cal.BIBlockSequenceExecutor;
import com.fr.main.TemplateWorkBook;
import com.fr.report.poly.AbstractPolyReport;
import com.fr.report.poly.PolyAcessUnsupportedException;
import com.fr.report.report.ResultReport;
import com.fr.report.report.TemplateReport;
import com.fr.stable.Actor;

import java.util.Map;

public class BIPolyWorkSheet extends AbstractPolyReport implements BITemplateReport, TemplateReport {
    private static final long serialVersionUID = 6166844469638502357L;

    public BIAnalyReport execute4BI(Map parent) {
        return new BIBlockSequenceExecutor(this, parent).execute4BI();
    }

    public TemplateWorkBook getTemplateWorkBook() {
        return (TemplateWorkBook) super.getBook();
    }

    public void setTemplateWorkBook(TemplateWorkBook templateWorkBook) {
        super.setBook(templateWorkBook);
    }

    public ResultReport execute(Map parent, Actor executor) {
        // Ordinary execution is refused up front when the actor reports that it cannot run poly
        // reports, and the exception carries the actor's own description.
        if (!executor.supportPolyExecute()) {
            throw new PolyAcessUnsupportedException(executor.description());
        }
        return new BIBlockSequenceExecutor(this, parent).execute(executor);
    }
}
