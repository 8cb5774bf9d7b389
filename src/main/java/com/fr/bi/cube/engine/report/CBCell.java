/*
 * Extends the report CellElement with a CSS style string, a box of shared metadata and a hyperlink
 * group; the executors fill in position, span, style and box before the grid goes into a
 * CBCellCase.
 */
package com.fr.bi.cube.engine.report;

import com.fr.js.NameJavaScriptGroup;
import com.fr.report.cell.CellElement;

/**
 * 生成的表格里的单元格：值、位置、样式（CSS），以及所属的框（排序、钻取等信息）。
 */
public class CBCell extends CellElement {

	private String style;
	private CBBoxElement boxElement;
	private NameJavaScriptGroup nameHyperlinkGroup;

	public CBCell(Object value) {
		super(value);
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public CBBoxElement getBoxElement() {
		return boxElement;
	}

	public void setBoxElement(CBBoxElement boxElement) {
		this.boxElement = boxElement;
	}

	public void setNameHyperlinkGroup(NameJavaScriptGroup nameHyperlinkGroup) {
		this.nameHyperlinkGroup = nameHyperlinkGroup;
	}
}
