// Stand-in for the host platform's renderer: a result block as a part of a printed page.
package com.fr.report.poly;

import com.fr.report.report.ResultReport;
import com.fr.report.stable.ReportSettings;
import com.fr.stable.unit.UNIT;
import com.fr.stable.unit.UnitRectangle;

public interface ClippedPolyPage {

    UnitRectangle getBounds();

    ClippedPolyPage createInnerClippedPage(ResultReport report, UnitRectangle rect, ReportSettings settings,
                                           UNIT x, UNIT y, int pageIndex, int pageCount);
}
