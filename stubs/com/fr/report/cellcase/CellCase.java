// Stand-in for the host platform's renderer: the cells of a grid, held as cells[column][row] (null where empty or merged).
package com.fr.report.cellcase;

import com.fr.report.cell.CellElement;

import java.io.Serializable;

public class CellCase implements Serializable {
    private CellElement[][] cells;

    public CellCase(CellElement[][] cells) {
        this.cells = cells == null ? new CellElement[0][] : cells;
    }

    public int getColumnCount() {
        return cells.length;
    }

    public int getRowCount() {
        int count = 0;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null) {
                count = Math.max(count, cells[i].length);
            }
        }
        return count;
    }

    public CellElement get(int column, int row) {
        if (column < 0 || column >= cells.length || cells[column] == null || row < 0 || row >= cells[column].length) {
            return null;
        }
        return cells[column][row];
    }
}
