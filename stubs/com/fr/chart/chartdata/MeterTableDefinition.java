// Stand-in for the host platform's renderer: chart data of a meter (dashboard) chart, a value column and a name column.
package com.fr.chart.chartdata;

public class MeterTableDefinition extends TableDataDefinition {
    private String value;
    private String name;

    public void setValue(String value) {
        this.value = value;
    }

    public void setName(String name) {
        this.name = name;
    }
}
