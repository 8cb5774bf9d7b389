/*
 * A result block that gathers other result blocks in the order addResBlock receives them. It
 * renders them as one HTML div that holds each block's tag in turn. Its effective size is its own
 * bounds. Clipping returns the block itself whatever page rectangle is asked for, so the whole
 * block is always output together.
 */
package com.fr.bi.report.poly;

import com.fr.report.html.HTMLWriter;
import com.fr.report.poly.AbstractPolyBlock;
import com.fr.report.poly.ClippedPolyPage;
import com.fr.report.report.ResultReport;
import com.fr.report.stable.ReportSettings;
import com.fr.stable.html.Tag;
import com.fr.stable.unit.UNIT;
import com.fr.stable.unit.UnitRectangle;
import com.fr.stable.web.Repository;
import com.fr.web.core.chwriter.CellHtmlWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * 多个book执行结果的第一块合在一起的结果块，依次输出。
 */
public class BIPolyGEModelResBlock extends AbstractPolyBlock implements BIAnalyPolyBlock {
	private static final long serialVersionUID = 4471069268301657820L;

	private List<BIAnalyPolyBlock> resBlocks = new ArrayList<BIAnalyPolyBlock>();

	public BIPolyGEModelResBlock() {
	}

	public void addResBlock(BIAnalyPolyBlock block) {
		resBlocks.add(block);
	}

	@Override
	public UNIT getEffectiveWidth() {
		return getBounds().width;
	}

	@Override
	public UNIT getEffectiveHeight() {
		return getBounds().height;
	}

	@Override
	public ClippedPolyPage createInnerClippedPage(ResultReport report, UnitRectangle rect, ReportSettings settings,
												  UNIT x, UNIT y, int pageIndex, int pageCount) {
		return this;
	}

	@Override
	public Tag getTag(HTMLWriter htmlWriter, CellHtmlWriter cellWriter, int reportIndex, Repository repo) {
		Tag div = new Tag("div");
		for (BIAnalyPolyBlock block : resBlocks) {
			// An empty list yields an empty div.
			div.sub(block.getTag(htmlWriter, cellWriter, reportIndex, repo));
		}
		return div;
	}
}
