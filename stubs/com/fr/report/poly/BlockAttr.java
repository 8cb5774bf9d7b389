// Stand-in for the host platform's renderer: the layout attributes of a poly block (frozen width and height).
package com.fr.report.poly;

import java.io.Serializable;

public class BlockAttr implements Serializable {
    private boolean freezeWidth;
    private boolean freezeHeight;

    public boolean isFreezeWidth() {
        return freezeWidth;
    }

    public void setFreezeWidth(boolean freezeWidth) {
        this.freezeWidth = freezeWidth;
    }

    public boolean isFreezeHeight() {
        return freezeHeight;
    }

    public void setFreezeHeight(boolean freezeHeight) {
        this.freezeHeight = freezeHeight;
    }
}
