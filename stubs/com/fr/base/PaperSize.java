// Stand-in for the host platform: a paper size.
package com.fr.base;

import com.fr.stable.unit.UNIT;

public class PaperSize {

    private UNIT width = UNIT.ZERO;
    private UNIT height = UNIT.ZERO;

    public PaperSize() {
    }

    public void setWidth(UNIT width) {
        this.width = width;
    }

    public void setHeight(UNIT height) {
        this.height = height;
    }
}
