/*
 * A template block that wraps a list of workbooks and hands execution to a new
 * BIPolyGEModelBlockExecuter on each call. The executer receives the report, this block, the
 * parameters and the enclosing executer. The list is kept as given, so getWBIterator walks the
 * very list passed in, including later changes made to it.
 */
package com.fr.bi.report.poly;

import com.fr.bi.report.core.cal.BIPolyGEModelBlockExecuter;
import com.fr.main.impl.WorkBook;
import com.fr.report.core.block.BlockSequenceExecuter;
import com.fr.report.core.sheet.SheetExecuter;
import com.fr.report.poly.AbstractPolyBlock;
import com.fr.report.poly.TemplateBlock;
import com.fr.report.report.TemplateReport;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 由多个book组成的模板块：执行时执行每个book，取各自的第一块。
 */
public class BIPolyGEModelBlock extends AbstractPolyBlock implements TemplateBlock {
	private static final long serialVersionUID = -3871207735548105362L;

	private List<WorkBook> workBooks;

	public BIPolyGEModelBlock(List<WorkBook> workBooks) {
		this.workBooks = workBooks;
	}

	public Iterator getWBIterator() {
		return workBooks.iterator();
	}

	@Override
	public SheetExecuter createExecuter(TemplateReport report, Map parameters, BlockSequenceExecuter upperExecuter) {
		return new BIPolyGEModelBlockExecuter(report, this, parameters, upperExecuter);
	}
}
