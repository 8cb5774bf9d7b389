// Stand-in for the host platform's renderer: an executed cell block; it holds its cells and column widths and writes them as an HTML table.
package com.fr.report.poly;

import com.fr.report.block.AnalyPolyBlock;
import com.fr.report.cell.CellElement;
import com.fr.report.cellcase.CellCase;
import com.fr.report.elementcase.ElementCase;
import com.fr.report.html.HTMLWriter;
import com.fr.report.report.ResultReport;
import com.fr.report.stable.ReportSettings;
import com.fr.stable.html.Tag;
import com.fr.stable.unit.MM;
import com.fr.stable.unit.UNIT;
import com.fr.stable.unit.UnitRectangle;
import com.fr.stable.web.Repository;
import com.fr.web.core.chwriter.CellHtmlWriter;

import java.util.HashMap;
import java.util.Map;

public class ResultECBlock extends AbstractPolyBlock implements AnalyPolyBlock, ElementCase {
    /**
     * Pixel sizes (96 dpi) of a column nothing has been fitted to, and of every row.
     */
    public static final int DEFAULT_COLUMN_WIDTH = 72;
    public static final int ROW_HEIGHT = 20;
    private static final int CELL_PADDING = 8;

    private CellCase cellCase = new CellCase(null);
    private Map<Integer, Integer> columnWidths = new HashMap<Integer, Integer>();

    public CellCase getCellCase() {
        return cellCase;
    }

    public void setCellCase(CellCase cellCase) {
        this.cellCase = cellCase;
    }

    public CellElement getCellElement(int column, int row) {
        return cellCase.get(column, row);
    }

    public int getColumnWidth(int column) {
        Integer width = columnWidths.get(column);
        return width == null ? DEFAULT_COLUMN_WIDTH : width;
    }

    /**
     * Widens the cell's column to the width of its text, when the cell spans one column.
     */
    public void shrinkTOFitColumnWidthForCellElement(CellElement cell) {
        if (cell == null || cell.getColumnSpan() != 1) {
            return;
        }
        String text = cell.getValue() == null ? "" : cell.getValue().toString();
        int width = CELL_PADDING;
        for (int i = 0; i < text.length(); i++) {
            width += text.charAt(i) < 0x80 ? 7 : 13;
        }
        Integer old = columnWidths.get(cell.getColumn());
        columnWidths.put(cell.getColumn(), old == null ? width : Math.max(old, width));
    }

    public UNIT getEffectiveWidth() {
        int width = 0;
        for (int i = 0; i < cellCase.getColumnCount(); i++) {
            width += getColumnWidth(i);
        }
        return pixToUnit(width);
    }

    public UNIT getEffectiveHeight() {
        return pixToUnit(cellCase.getRowCount() * ROW_HEIGHT);
    }

    private static UNIT pixToUnit(int pix) {
        return new MM(pix * 25.4f / 96);
    }

    public ClippedPolyPage createInnerClippedPage(ResultReport report, UnitRectangle rect, ReportSettings settings,
                                                  UNIT x, UNIT y, int pageIndex, int pageCount) {
        return this;
    }

    public Tag getTag(HTMLWriter htmlWriter, CellHtmlWriter cellWriter, int reportIndex, Repository repo) {
        return htmlWriter.writeBlock(this);
    }
}
