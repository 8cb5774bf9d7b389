/*
 * A cell-block result that also carries the BI result-block marker interface and adds no behaviour
 * of its own.
 */
package com.fr.bi.report.poly;

import com.fr.report.poly.ResultECBlock;

/**
 * BI表格执行后的单元格块。
 */
public class BIPolyAnalyECBlock extends ResultECBlock implements BIAnalyPolyBlock {
	private static final long serialVersionUID = -5148826034581392731L;

	public BIPolyAnalyECBlock() {
	}
}
