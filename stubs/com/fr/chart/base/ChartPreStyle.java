// Stand-in for the host platform's renderer: a named chart colour scheme kept by the host's style manager.
package com.fr.chart.base;

public class ChartPreStyle {
    private AttrFillStyle attrFillStyle;

    public ChartPreStyle(AttrFillStyle attrFillStyle) {
        this.attrFillStyle = attrFillStyle;
    }

    public AttrFillStyle getAttrFillStyle() {
        return attrFillStyle;
    }
}
