// Stand-in for the host platform's renderer: the plot of a chart (hyperlink, style, value axis).
package com.fr.chart.chartattr;

import com.fr.js.NameJavaScriptGroup;

import java.io.Serializable;

public class Plot implements Cloneable, Serializable {
    private NameJavaScriptGroup hotHyperLink;
    private boolean seriesDragEnable = true;
    private int plotStyle;
    private Axis yAxis;

    public Plot(Axis yAxis) {
        this.yAxis = yAxis;
    }

    public void setHotHyperLink(NameJavaScriptGroup hotHyperLink) {
        this.hotHyperLink = hotHyperLink;
    }

    public void setSeriesDragEnable(boolean seriesDragEnable) {
        this.seriesDragEnable = seriesDragEnable;
    }

    public void setPlotStyle(int plotStyle) {
        this.plotStyle = plotStyle;
    }

    public Axis getyAxis() {
        return yAxis;
    }

    public Object clone() throws CloneNotSupportedException {
        Plot cloned = (Plot) super.clone();
        cloned.yAxis = (Axis) yAxis.clone();
        return cloned;
    }
}
