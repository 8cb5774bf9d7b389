// Stand-in for the host platform: a table of values, row by row.
package com.fr.general.data;

public interface DataModel {

    int getColumnCount() throws TableDataException;

    String getColumnName(int col) throws TableDataException;

    int getRowCount() throws TableDataException;

    Object getValueAt(int row, int col) throws TableDataException;

    boolean hasRow(int row) throws TableDataException;

    void release() throws Exception;
}
