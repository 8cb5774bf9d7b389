// Stand-in for the host platform's renderer: a block of a poly template report, which makes the executer of its result.
package com.fr.report.poly;

import com.fr.report.core.block.BlockSequenceExecuter;
import com.fr.report.core.sheet.SheetExecuter;
import com.fr.report.report.TemplateReport;
import com.fr.stable.unit.UnitRectangle;

import java.util.Map;

public interface TemplateBlock {

    String getBlockName();

    void setBlockName(String blockName);

    BlockAttr getBlockAttr();

    UnitRectangle getBounds();

    void setBounds(UnitRectangle bounds);

    SheetExecuter createExecuter(TemplateReport report, Map parameters, BlockSequenceExecuter upperExecuter);
}
