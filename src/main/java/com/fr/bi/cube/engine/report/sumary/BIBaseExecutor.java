/*
 * Shared base for summary table executors. It holds the widget, dimension and target arrays, cross
 * expander, page, bind and drill settings and session ID for subclasses. It also provides helpers
 * that write the serial-number column into a CBCell grid. createNumberCellTitle places the header
 * cell and createNumberCellElement places one numbered cell, both in column 0. Each cell is
 * wrapped in its own single-cell box element.
 */
package com.fr.bi.cube.engine.report.sumary;

import com.fr.bi.cube.engine.report.CBBoxElement;
import com.fr.bi.cube.engine.report.CBCell;
import com.fr.bi.cube.engine.result.CrossExpander;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.report.widget.BITargetBind;
import com.fr.bi.report.widget.TableWidget;

import java.util.ArrayList;
import java.util.List;

public abstract class BIBaseExecutor<T> implements BIEngineExecutor<T> {

    protected TableWidget widget;
    protected BIDimension[] allDimensions;
    protected BISumaryTarget[] usedSumTarget;
    protected BISumaryTarget[] allSumTarget;
    protected CrossExpander expander;
    protected int page;
    protected BITargetBind bind;
    protected BITargetBind drill;
    protected String sessionID;
    protected String widgetName;


    protected BIBaseExecutor(TableWidget widget, BIDimension[] allDimensions, BISumaryTarget[] usedSumTarget,
                             BISumaryTarget[] allSumTarget, int page,
                             BITargetBind bind, BITargetBind drill, String sessionID, CrossExpander crossExpander) {
        this.widget = widget;
        this.allDimensions = allDimensions;
        this.usedSumTarget = usedSumTarget;
        this.allSumTarget = allSumTarget;
        this.page = page;
        this.bind = bind;
        this.drill = drill;
        this.sessionID = sessionID;
        this.expander = crossExpander;
        // The widget name is read at construction, so the widget must be non-null here.
        this.widgetName = widget.getWidgetName();
    }

    protected void createNumberCellTitle(CBCell[][] cbcells, int row) {
        // The header label is a fixed string and is also used as the box element's name.
        CBCell numberCell = new CBCell("序号");
        numberCell.setColumn(0);
        numberCell.setRow(row);
        numberCell.setRowSpan(1);
        numberCell.setColumnSpan(1);
        numberCell.setCellGUIAttr(CubeExecutor.getBITableStyle().getCellAttr());
        if (!widget.isMobile()) {
            // The title value is a String, so the number flag is false, and the header is never
            // given the alternate row shade; mobile widgets get no style.
            numberCell.setStyle(CubeExecutor.getBITableStyle().getDimensionCellStyle(numberCell.getValue() instanceof Number, false));
        }
        List<CBCell> cells = new ArrayList<CBCell>();
        cells.add(numberCell);
        CBBoxElement boxElement = new CBBoxElement(cells);
        boxElement.setName("序号");
        numberCell.setBoxElement(boxElement);
        // The grid is indexed column first, then row, so it needs at least one column and more
        // than row entries in that column.
        cbcells[numberCell.getColumn()][numberCell.getRow()] = numberCell;
    }

    protected static void createNumberCellElement(CBCell[][] cbcells, Integer page, Integer key, int row, int pres, boolean isMoblie) {
        // 20 rows per page
        Integer value = key + (page - 1) * 20;
        CBCell cbCell = new CBCell(value);
        cbCell.setColumn(0);
        cbCell.setRow(row);
        // pres is the number of grid rows this cell spans.
        cbCell.setRowSpan(pres);
        cbCell.setColumnSpan(1);
        cbCell.setCellGUIAttr(CubeExecutor.getBITableStyle().getCellAttr());
        if (!isMoblie) {
            // Odd grid rows get the alternate style flag and even rows the plain one; mobile
            // widgets get no style at all.
            cbCell.setStyle(CubeExecutor.getBITableStyle().getDimensionCellStyle(true, cbCell.getRow() % 2 == 1));
        }
        List<CBCell> cells = new ArrayList<CBCell>();
        cells.add(cbCell);
        CBBoxElement boxElement = new CBBoxElement(cells);
        // The box is named after the unshifted key, not the displayed page-adjusted number.
        boxElement.setName(key.toString());
        cbCell.setBoxElement(boxElement);
        cbcells[cbCell.getColumn()][cbCell.getRow()] = cbCell;
    }
}
