package com.fr.bi.report;

import com.fr.report.html.HTMLWriter;

/**
 * BI结果块的HTML输出。
 */
public class BIHtmlWriter extends HTMLWriter {

	private static final BIHtmlWriter INSTANCE = new BIHtmlWriter();

	public static BIHtmlWriter getInstance() {
		return INSTANCE;
	}
}
