/*
 * Runs a template block that holds several workbooks and merges their outputs into one result
 * block. execute4Poly runs each workbook from the template block's iterator with the parameter map
 * given to the constructor and the caller's actor. It takes the first block of the first report of
 * each run and adds it to the result. The result then takes the template block's attributes, name
 * and bounds.
 */
package com.fr.bi.report.core.cal;

import com.fr.bi.report.poly.BIAnalyPolyBlock;
import com.fr.bi.report.poly.BIPolyGEModelBlock;
import com.fr.bi.report.poly.BIPolyGEModelResBlock;
import com.fr.main.impl.WorkBook;
import com.fr.main.workbook.AnalyWorkBook;
import com.fr.report.block.ResultBlock;
import com.fr.report.core.block.BlockSequenceExecuter;
import com.fr.report.core.sheet.SheetExecuter;
import com.fr.report.poly.AnalyPolySheet;
import com.fr.report.report.TemplateReport;
import com.fr.stable.Actor;

import java.util.Iterator;
import java.util.Map;

public class BIPolyGEModelBlockExecuter extends SheetExecuter {

    private static final long serialVersionUID = 3142514542275903984L;
    // 模板的单元格块
    private BIPolyGEModelBlock tplBlock;


    public BIPolyGEModelBlockExecuter(TemplateReport tplReport, BIPolyGEModelBlock block,
                                      Map paramMap, BlockSequenceExecuter upperExecuter) {
        // The parameter map goes to the superclass, and execute4Poly reads it back as parameterMap
        // for every workbook run.
        super(paramMap);
        this.tplBlock = block;
    }

    @Override
    public ResultBlock execute4Poly(Actor actor, long historyFP) {
        BIPolyGEModelResBlock resBlock = new BIPolyGEModelResBlock();
        // 遍历所有WorkBook并执行
        Iterator iter = tplBlock.getWBIterator();
        // Workbooks are run in iterator order, so result blocks are added in that same order; an
        // empty iterator yields a result with no sub-blocks.
        while (iter.hasNext()) {
            WorkBook wb = (WorkBook) iter.next();
            AnalyWorkBook analyWB = (AnalyWorkBook) wb.execute(parameterMap, actor);
            // The casts require each executed workbook's first report to be an AnalyPolySheet
            // whose first block is a BIAnalyPolyBlock; anything else throws ClassCastException.
            BIAnalyPolyBlock analyBlock = (BIAnalyPolyBlock) (((AnalyPolySheet) analyWB.getReport(0)).getBlock(0));
            resBlock.addResBlock(analyBlock);
        }
        resBlock.setBlockAttr(tplBlock.getBlockAttr());
        resBlock.setBlockName(tplBlock.getBlockName());
        resBlock.setBounds(tplBlock.getBounds());
        return resBlock;
    }

}
