// Stand-in for the host platform's renderer: a cell of a grid (value, place, spans, display attributes).
package com.fr.report.cell;

import com.fr.report.cell.cellattr.CellGUIAttr;

import java.io.Serializable;

public class CellElement implements Serializable {
    private Object value;
    private int column;
    private int row;
    private int columnSpan = 1;
    private int rowSpan = 1;
    private CellGUIAttr cellGUIAttr;

    public CellElement(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColumnSpan() {
        return columnSpan;
    }

    public void setColumnSpan(int columnSpan) {
        this.columnSpan = columnSpan;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public CellGUIAttr getCellGUIAttr() {
        return cellGUIAttr;
    }

    public void setCellGUIAttr(CellGUIAttr cellGUIAttr) {
        this.cellGUIAttr = cellGUIAttr;
    }
}
