// Stand-in for the host platform's renderer: an executed report, made of element cases (cell grids).
package com.fr.report.report;

import java.util.Iterator;

public interface ResultReport extends Report {

    Iterator iteratorOfElementCase();
}
