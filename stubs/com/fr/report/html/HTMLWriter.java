// Stand-in for the host platform's renderer: writes a cell block as a plain HTML table (a colgroup of column widths, then a tbody of rows).
package com.fr.report.html;

import com.fr.report.cell.CellElement;
import com.fr.report.cellcase.CellCase;
import com.fr.report.poly.ResultECBlock;
import com.fr.stable.html.Tag;

public class HTMLWriter {

    /**
     * The colgroup's col tags carry the column widths in pixels as "min_width"; merged cells take
     * colspan and rowspan and the cells they cover are left out.
     */
    public Tag writeBlock(ResultECBlock block) {
        CellCase cells = block.getCellCase();
        int columnCount = cells.getColumnCount();
        int rowCount = cells.getRowCount();
        Tag table = new Tag("table").attr("cellspacing", "0").attr("cellpadding", "0");
        if (block.getBlockName() != null) {
            table.attr("name", block.getBlockName());
        }
        Tag colgroup = new Tag("colgroup");
        int totalWidth = 0;
        for (int c = 0; c < columnCount; c++) {
            int width = block.getColumnWidth(c);
            totalWidth += width;
            colgroup.sub(new Tag("col").attr("col", String.valueOf(c)).attr("min_width", String.valueOf(width))
                    .css("width", width + "px"));
        }
        colgroup.attr("min_width", String.valueOf(totalWidth));
        Tag tbody = new Tag("tbody");
        boolean[][] covered = new boolean[columnCount][rowCount];
        for (int r = 0; r < rowCount; r++) {
            Tag tr = new Tag("tr").css("height", ResultECBlock.ROW_HEIGHT + "px");
            for (int c = 0; c < columnCount; c++) {
                if (covered[c][r]) {
                    continue;
                }
                Tag td = new Tag("td");
                CellElement cell = cells.get(c, r);
                if (cell != null) {
                    int columnSpan = Math.max(1, Math.min(cell.getColumnSpan(), columnCount - c));
                    int rowSpan = Math.max(1, Math.min(cell.getRowSpan(), rowCount - r));
                    for (int i = c; i < c + columnSpan; i++) {
                        for (int j = r; j < r + rowSpan; j++) {
                            covered[i][j] = true;
                        }
                    }
                    if (columnSpan > 1) {
                        td.attr("colspan", String.valueOf(columnSpan));
                    }
                    if (rowSpan > 1) {
                        td.attr("rowspan", String.valueOf(rowSpan));
                    }
                    td.text(cell.getValue() == null ? "" : cell.getValue().toString());
                }
                tr.sub(td);
            }
            tbody.sub(tr);
        }
        return table.sub(colgroup).sub(tbody);
    }
}
