/*
 * Builds inline CSS strings for table cells. The background follows row parity, numbers are
 * right-aligned and text left-aligned, hyperlinks get an underline and a pointer, and negative
 * numbers get red text. TargetStyle also uses withColor to apply range colors.
 */
package com.fr.bi.report.data.target.style;

import com.fr.report.cell.cellattr.CellGUIAttr;

/**
 * 表格的样式：单元格的CSS，隔行换底色，数值右对齐，超链接加下划线。
 */
public class BITableStyle {

	private static final String ODD_BACKGROUND = "background-color:#F6F8FA;";
	private static final String EVEN_BACKGROUND = "background-color:#FFFFFF;";

	private CellGUIAttr cellAttr = new CellGUIAttr();

	public CellGUIAttr getCellAttr() {
		return cellAttr;
	}

	public String getDimensionCellStyle(boolean isNumber, boolean oddRow) {
		return getDimensionCellStyle(isNumber, oddRow, false);
	}

	public String getDimensionCellStyle(boolean isNumber, boolean oddRow, boolean hyperlink) {
		StringBuffer sb = new StringBuffer();
		sb.append(oddRow ? ODD_BACKGROUND : EVEN_BACKGROUND);
		sb.append(isNumber ? "text-align:right;" : "text-align:left;");
		if (hyperlink) {
			sb.append("text-decoration:underline;cursor:pointer;");
		}
		return sb.toString();
	}

	/**
	 * 数值单元格，负数为红色
	 */
	public String getNumberCellStyle(Object value, boolean oddRow, boolean hyperlink) {
		String style = getDimensionCellStyle(true, oddRow, hyperlink);
		// Non-Number values, null included, keep the plain style; -3.5 gets the row background,
		// right alignment and color:#FF0000;.
		if (value instanceof Number && ((Number) value).doubleValue() < 0) {
			style = withColor(style, "#FF0000");
		}
		return style;
	}

	static String withColor(String style, String color) {
		// Appending lets this color override any earlier color rule in the string, and a null
		// style yields only the color rule.
		return (style == null ? "" : style) + "color:" + color + ";";
	}
}
