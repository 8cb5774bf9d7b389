/*
 * Singleton HTMLWriter. Its writeBlock lets the base class render a result block, then walks the
 * cell grid to match each td to its cell. Each CBCell then gets its style and box attributes
 * copied onto its td.
 */
package com.fr.bi.report;

import com.fr.bi.cube.engine.report.CBBoxElement;
import com.fr.bi.cube.engine.report.CBCell;
import com.fr.report.cell.CellElement;
import com.fr.report.cellcase.CellCase;
import com.fr.report.html.HTMLWriter;
import com.fr.report.poly.ResultECBlock;
import com.fr.stable.html.Tag;

import java.util.List;

/**
 * BI结果块的HTML输出：表格之外，单元格还带上样式和所属框的信息（名字、类型、排序），供前端排序、钻取。
 */
public class BIHtmlWriter extends HTMLWriter {

	private static final BIHtmlWriter INSTANCE = new BIHtmlWriter();

	public static BIHtmlWriter getInstance() {
		return INSTANCE;
	}

	@Override
	public Tag writeBlock(ResultECBlock block) {
		Tag table = super.writeBlock(block);
		CellCase cells = block.getCellCase();
		int columnCount = cells.getColumnCount();
		int rowCount = cells.getRowCount();
		// The rows are taken from the table's second child, one tr per grid row.
		List rows = ((Tag) table.getSubHtmlList().get(1)).getSubHtmlList();
		// Grid positions inside an earlier cell's span have no td of their own, so they are
		// skipped without moving the td counter.
		boolean[][] covered = new boolean[columnCount][rowCount];
		for (int r = 0; r < rowCount; r++) {
			List tds = ((Tag) rows.get(r)).getSubHtmlList();
			int td = 0;
			for (int c = 0; c < columnCount; c++) {
				if (covered[c][r]) {
					continue;
				}
				CellElement cell = cells.get(c, r);
				if (cell != null) {
					// Spans below 1 count as 1 and are clipped at the grid edge. A 2x2 cell at
					// (0,0) covers (0,0), (1,0), (0,1) and (1,1), so row 1's first td belongs to
					// column 2.
					for (int i = c; i < Math.min(c + Math.max(cell.getColumnSpan(), 1), columnCount); i++) {
						for (int j = r; j < Math.min(r + Math.max(cell.getRowSpan(), 1), rowCount); j++) {
							covered[i][j] = true;
						}
					}
					if (cell instanceof CBCell) {
						decorate((Tag) tds.get(td), (CBCell) cell);
					}
				}
				td++;
			}
		}
		return table;
	}

	private static void decorate(Tag td, CBCell cell) {
		if (cell.getStyle() != null) {
			String[] styles = cell.getStyle().split(";");
			for (int i = 0; i < styles.length; i++) {
				int index = styles[i].indexOf(':');
				// Parts with no colon, or starting with one, are skipped; the value keeps any
				// spaces after the colon.
				if (index > 0) {
					td.css(styles[i].substring(0, index), styles[i].substring(index + 1));
				}
			}
		}
		CBBoxElement box = cell.getBoxElement();
		if (box != null) {
			td.attr("bi_name", box.getName());
			td.attr("bi_type", String.valueOf(box.getType()));
			td.attr("bi_sort_type", String.valueOf(box.getSortType()));
			td.attr("bi_sort_target", box.getSortTargetName());
		}
	}
}
