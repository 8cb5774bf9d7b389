// Stand-in for the host platform's renderer: a cell block of a poly template; its subclass makes the executer that fills the cells.
package com.fr.report.poly;

import com.fr.general.ComparatorUtils;
import com.fr.report.cell.CellElement;
import com.fr.report.core.block.BlockSequenceExecuter;
import com.fr.report.core.sheet.SheetExecuter;
import com.fr.report.elementcase.TemplateElementCase;
import com.fr.report.report.TemplateReport;

import java.util.Map;

public abstract class AbstractPolyECBlock extends AbstractPolyBlock implements TemplateBlock, TemplateElementCase {

    public AbstractPolyECBlock() {
    }

    public SheetExecuter createExecuter(TemplateReport report, Map parameters, BlockSequenceExecuter upperExecuter) {
        return createSheetExecuter(report, this, parameters, upperExecuter);
    }

    protected abstract SheetExecuter createSheetExecuter(TemplateReport report, AbstractPolyECBlock template,
                                                         Map parameters, BlockSequenceExecuter upperExecuter);

    /**
     * Gives the result block this block's name, attributes and bounds; the cells are the executer's.
     */
    public void cloneWithoutCellCase(ResultECBlock block) throws CloneNotSupportedException {
        copyBlockTo(block);
    }

    /**
     * The template holds no cells of its own.
     */
    public CellElement getCellElement(int column, int row) {
        return null;
    }

    public boolean equals(Object obj) {
        return obj instanceof AbstractPolyECBlock
                && ComparatorUtils.equals(getBlockName(), ((AbstractPolyECBlock) obj).getBlockName());
    }

    public int hashCode() {
        return getBlockName() == null ? 0 : getBlockName().hashCode();
    }
}
