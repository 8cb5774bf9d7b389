// Stand-in for the host platform's renderer: a chart data definition that takes its rows from a table data.
package com.fr.chart.chartdata;

import com.fr.base.TableData;
import com.fr.base.chartdata.TopDefinition;

public class TableDataDefinition extends TopDefinition {
    private TableData tableData;

    public void setTableData(TableData tableData) {
        this.tableData = tableData;
    }

    public TableData getTableData() {
        return tableData;
    }
}
