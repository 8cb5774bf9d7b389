// Stand-in for the host platform's renderer: an executed block of an analysis sheet, written out as an HTML tag.
package com.fr.report.block;

import com.fr.report.html.HTMLWriter;
import com.fr.report.poly.ClippedPolyPage;
import com.fr.stable.html.Tag;
import com.fr.stable.web.Repository;
import com.fr.web.core.chwriter.CellHtmlWriter;

public interface AnalyPolyBlock extends ResultBlock, ClippedPolyPage {

    Tag getTag(HTMLWriter htmlWriter, CellHtmlWriter cellWriter, int reportIndex, Repository repo);
}
