// Stand-in for the host platform's renderer: a template book, whose reports are executed into a result book.
package com.fr.main;

import com.fr.report.report.TemplateReport;

public interface TemplateWorkBook extends FineBook {

    TemplateReport getReport(int index);
}
