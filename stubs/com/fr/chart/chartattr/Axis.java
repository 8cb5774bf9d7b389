// Stand-in for the host platform's renderer: an axis of a chart plot.
package com.fr.chart.chartattr;

import java.io.Serializable;

public class Axis implements Cloneable, Serializable {

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
