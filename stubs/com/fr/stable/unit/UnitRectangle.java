// Stand-in for the host platform: a rectangle on the page in lengths.
package com.fr.stable.unit;

import java.awt.Rectangle;

public class UnitRectangle {

    public UNIT x;
    public UNIT y;
    public UNIT width;
    public UNIT height;

    /**
     * A rectangle in pixels at the given resolution (dots per inch).
     */
    public UnitRectangle(Rectangle rect, int dpi) {
        this.x = pixToMM(rect.x, dpi);
        this.y = pixToMM(rect.y, dpi);
        this.width = pixToMM(rect.width, dpi);
        this.height = pixToMM(rect.height, dpi);
    }

    private static UNIT pixToMM(int pix, int dpi) {
        return new MM(pix * 25.4f / dpi);
    }
}
