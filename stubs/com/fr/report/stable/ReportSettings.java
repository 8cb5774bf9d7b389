// Stand-in for the host platform's renderer: the page settings of a report (background, paper).
package com.fr.report.stable;

import com.fr.base.background.ColorBackground;
import com.fr.page.stable.PaperSetting;

import java.io.Serializable;

public class ReportSettings implements Serializable {
    private ColorBackground background;
    private PaperSetting paperSetting;

    public void setBackground(ColorBackground background) {
        this.background = background;
    }

    public void setPaperSetting(PaperSetting paperSetting) {
        this.paperSetting = paperSetting;
    }
}
