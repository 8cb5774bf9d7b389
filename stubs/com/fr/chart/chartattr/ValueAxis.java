// Stand-in for the host platform's renderer: the value axis of a chart plot, holding its alert lines.
package com.fr.chart.chartattr;

public class ValueAxis extends Axis {
    private ChartAlertValue[] alertValues = new ChartAlertValue[0];

    public void setAlertValues(ChartAlertValue[] alertValues) {
        this.alertValues = alertValues;
    }
}
