// Stand-in for the host platform's renderer: an executed plain sheet for paged output.
package com.fr.report.worksheet;

import com.fr.report.report.ResultECReport;

public class PageRWorkSheet extends AbstractResECWorkSheet implements ResultECReport {

    public PageRWorkSheet() {
    }
}
