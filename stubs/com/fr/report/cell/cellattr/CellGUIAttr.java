// Stand-in for the host platform's renderer: how a cell is shown (as HTML or as escaped text).
package com.fr.report.cell.cellattr;

import java.io.Serializable;

public class CellGUIAttr implements Serializable {
    private boolean showAsHTML;

    public boolean isShowAsHTML() {
        return showAsHTML;
    }
}
