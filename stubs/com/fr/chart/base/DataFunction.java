// Stand-in for the host platform's renderer: the function a chart summary column applies (the stand-in charts show their rows as they come).
package com.fr.chart.base;

import java.io.Serializable;

public class DataFunction implements Serializable {
}
