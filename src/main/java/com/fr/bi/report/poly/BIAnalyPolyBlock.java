package com.fr.bi.report.poly;

import com.fr.report.block.AnalyPolyBlock;

/**
 * BI报表执行后的结果块。
 */
public interface BIAnalyPolyBlock extends AnalyPolyBlock {
}
