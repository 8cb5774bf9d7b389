// Stand-in for the host platform's renderer: a printed page, made of the clipped parts of result blocks.
package com.fr.page;

import com.fr.report.poly.ClippedPolyPage;

import java.util.List;

public interface ReportPageProvider {

    List<ClippedPolyPage> getClippedPages();
}
