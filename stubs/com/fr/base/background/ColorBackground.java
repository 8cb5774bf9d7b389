// Stand-in for the host platform: a plain colour page background (white).
package com.fr.base.background;

public class ColorBackground {

    private static final ColorBackground INSTANCE = new ColorBackground();

    private ColorBackground() {
    }

    public static ColorBackground getInstance() {
        return INSTANCE;
    }
}
