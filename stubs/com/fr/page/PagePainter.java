// Stand-in for the host platform's renderer: paints the cell blocks of a page as a grid of texts on a white ground (made by name through StableFactory).
package com.fr.page;

import com.fr.report.cell.CellElement;
import com.fr.report.cellcase.CellCase;
import com.fr.report.poly.ClippedPolyPage;
import com.fr.report.poly.ResultECBlock;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class PagePainter implements PagePainterProvider {
    private ReportPageProvider page;
    private Graphics2D g2d;

    /**
     * The resolution and print arguments are ignored in this stub, unlike the platform's painter,
     * which uses them when drawing.
     */
    public PagePainter(ReportPageProvider page, Graphics2D g2d, int resolution, boolean print) {
        this.page = page;
        this.g2d = g2d;
    }

    public void convert() {
        Rectangle area = g2d.getDeviceConfiguration().getBounds();
        g2d.setColor(Color.WHITE);
        g2d.fillRect(area.x, area.y, area.width, area.height);
        for (ClippedPolyPage clipped : page.getClippedPages()) {
            if (clipped instanceof ResultECBlock) {
                paint((ResultECBlock) clipped);
            }
        }
    }

    /**
     * This stub draws only each non-null cell's value text in a light-gray box with a fixed row
     * height, whereas the platform's painter also draws cell styles.
     */
    private void paint(ResultECBlock block) {
        CellCase cells = block.getCellCase();
        int height = ResultECBlock.ROW_HEIGHT;
        int x = 0;
        for (int c = 0; c < cells.getColumnCount(); c++) {
            int width = block.getColumnWidth(c);
            for (int r = 0; r < cells.getRowCount(); r++) {
                CellElement cell = cells.get(c, r);
                if (cell == null) {
                    continue;
                }
                g2d.setColor(Color.LIGHT_GRAY);
                g2d.drawRect(x, r * height, width, height);
                g2d.setColor(Color.BLACK);
                g2d.drawString(cell.getValue() == null ? "" : cell.getValue().toString(), x + 4, r * height + height - 6);
            }
            x += width;
        }
    }
}
