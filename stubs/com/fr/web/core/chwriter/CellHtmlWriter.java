// Stand-in for the host platform: writes report cells as HTML for one report of a request.
package com.fr.web.core.chwriter;

import com.fr.report.stable.ReportSettings;
import com.fr.stable.web.Repository;

public class CellHtmlWriter {

    protected Repository repo;
    protected int reportIndex;
    protected ReportSettings reportSettings;
    protected boolean heavy;

    public CellHtmlWriter(Repository repo, int reportIndex, ReportSettings reportSettings) {
        this.repo = repo;
        this.reportIndex = reportIndex;
        this.reportSettings = reportSettings;
    }

    /**
     * Heavy cells carry their size on an inner div, for frozen tables.
     */
    public void setHeavy(boolean heavy) {
        this.heavy = heavy;
    }
}
