// Stand-in for the host platform's renderer: base of the definitions that say where a chart takes its data.
package com.fr.base.chartdata;

import java.io.Serializable;

public abstract class TopDefinition implements Serializable {
}
