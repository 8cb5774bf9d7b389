// Stand-in for the host platform: the name of a column of a query's result.
package com.fr.data.core.db;

public class ColumnInformation {

    private String columnName;

    public ColumnInformation(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }
}
