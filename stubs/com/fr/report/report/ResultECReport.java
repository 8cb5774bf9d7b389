// Stand-in for the host platform's renderer: an executed report that is one element case.
package com.fr.report.report;

import com.fr.report.elementcase.ElementCase;

public interface ResultECReport extends ResultReport, ElementCase {
}
