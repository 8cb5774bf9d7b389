// Stand-in for the host platform: a cell position (column, row), written as e.g. "A1".
package com.fr.stable;

public class ColumnRow implements Cloneable {

    public int column;
    public int row;

    public ColumnRow(int column, int row) {
        this.column = column;
        this.row = row;
    }

    public static ColumnRow valueOf(int column, int row) {
        return new ColumnRow(column, row);
    }

    @Override
    public Object clone() {
        return new ColumnRow(column, row);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColumnRow && ((ColumnRow) o).column == column && ((ColumnRow) o).row == row;
    }

    @Override
    public int hashCode() {
        return column * 31 + row;
    }

    /**
     * Column letters (A, B, ... Z, AA, ...) then the 1-based row number.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int c = column + 1; c > 0; c = (c - 1) / 26) {
            sb.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return sb.append(row + 1).toString();
    }
}
