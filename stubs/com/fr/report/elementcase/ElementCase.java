// Stand-in for the host platform's renderer: a grid of cells, read by column and row.
package com.fr.report.elementcase;

import com.fr.report.cell.CellElement;

public interface ElementCase {

    CellElement getCellElement(int column, int row);
}
