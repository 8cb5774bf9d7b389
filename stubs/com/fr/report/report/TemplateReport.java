// Stand-in for the host platform's renderer: a template report, executed into a result report.
package com.fr.report.report;

import com.fr.main.TemplateWorkBook;
import com.fr.stable.Actor;

import java.util.Map;

public interface TemplateReport extends Report {

    ResultReport execute(Map parameters, Actor actor);

    TemplateWorkBook getTemplateWorkBook();

    void setTemplateWorkBook(TemplateWorkBook book);
}
