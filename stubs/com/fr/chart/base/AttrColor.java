// Stand-in for the host platform's renderer: a colour attribute of a chart (alert lines).
package com.fr.chart.base;

import java.awt.Color;
import java.io.Serializable;

public class AttrColor implements Serializable {
    private Color color;

    public AttrColor(Color color) {
        this.color = color;
    }
}
