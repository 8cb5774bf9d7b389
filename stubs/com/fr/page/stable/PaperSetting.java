// Stand-in for the host platform's renderer: the paper of a report (size, margin, orientation).
package com.fr.page.stable;

import com.fr.base.Margin;
import com.fr.base.PaperSize;

import java.io.Serializable;

public class PaperSetting implements Serializable {
    private PaperSize paperSize;
    private Margin margin;
    private int orientation;

    public PaperSetting(PaperSize paperSize, Margin margin, int orientation) {
        this.paperSize = paperSize;
        this.margin = margin;
        this.orientation = orientation;
    }
}
