// Stand-in for the host platform's renderer: an alert (warning) line drawn on a value axis.
package com.fr.chart.chartattr;

import com.fr.base.Formula;
import com.fr.chart.base.AttrColor;

import java.io.Serializable;

public class ChartAlertValue implements Serializable {
    private AttrColor lineColor;
    private String alertContent;
    private Formula alertValueFormula;

    public void setLineColor(AttrColor lineColor) {
        this.lineColor = lineColor;
    }

    public void setAlertContent(String alertContent) {
        this.alertContent = alertContent;
    }

    public void setAlertValueFormula(Formula alertValueFormula) {
        this.alertValueFormula = alertValueFormula;
    }
}
