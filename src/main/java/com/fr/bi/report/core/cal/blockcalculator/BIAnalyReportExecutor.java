/*
 * Gathers the result blocks of a poly worksheet into one BIAnalyReport. The constructor fills
 * reslist with one null slot per worksheet block, so addResult can store results by index in any
 * order. Before storing, addResult adjusts each block's bounds. result() builds the report on its
 * first call and caches it, so results added afterwards do not reach the returned report.
 * createExecuter hands block execution to the template block, passing the worksheet and
 * parameters.
 */
package com.fr.bi.report.core.cal.blockcalculator;

import com.fr.bi.report.BIAnalyReport;
import com.fr.bi.report.poly.BIPolyWorkSheet;
import com.fr.report.block.AnalyPolyBlock;
import com.fr.report.block.ResultBlock;
import com.fr.report.core.block.BlockSequenceExecuter;
import com.fr.report.core.sheet.SheetExecuter;
import com.fr.report.poly.PolyCoreUtils;
import com.fr.report.poly.TemplateBlock;
import com.fr.stable.Actor;
import com.fr.stable.ActorFactory;
import com.fr.stable.unit.UNITConstants;
import com.fr.stable.unit.UnitRectangle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 模板块执行器
 */
public class BIAnalyReportExecutor {
    /**
     * 分析模板块结果
     */
    private BIAnalyReport sheet = null;

    /**
     * 分析模板
     */
    private BIPolyWorkSheet ws = null;

    /**
     * 分析模板块结果列表
     */
    public List reslist;

    /**
     * 参数集合
     */
    protected Map parameterMap;

    /**
     * 构造函数
     */
    public BIAnalyReportExecutor(BIPolyWorkSheet ws, Map paramMap) {
        this.ws = ws;
        this.parameterMap = paramMap;
        this.init(ws);
    }

    void init(BIPolyWorkSheet ws) {
        int count = ws.getBlockCount();
        // Pre-filled with nulls because List.set only accepts indexes below size; an index outside
        // 0 to count-1 in addResult throws IndexOutOfBoundsException.
        reslist = new ArrayList(ws.getBlockCount());

        for (int i = 0; i < count; i++) {
            reslist.add(null);
        }
    }

    public SheetExecuter createExecuter(TemplateBlock block, BlockSequenceExecuter upperExecuter) {
        return block.createExecuter(ws, parameterMap, upperExecuter);
    }

    public void addResult(int index, ResultBlock resBlock) {
        //block的位置是根据report中设置的长度获取的,这里修正block的长度

        //freeze的block长度减去DELTA，其他的长度设置为effective长度
        UnitRectangle rect = resBlock.getBounds();
        // Frozen sizes are the configured length minus DELTA; unfrozen sizes become the block's
        // effective width or height. Width and height are decided separately, so a block can be
        // frozen in only one direction.
        if (PolyCoreUtils.isFreezeWidth(resBlock)) {
            rect.width = rect.width.subtract(UNITConstants.DELTA);
        } else {
            rect.width = resBlock.getEffectiveWidth();
        }
        if (PolyCoreUtils.isFreezeHeight(resBlock)) {
            rect.height = rect.height.subtract(UNITConstants.DELTA);
        } else {
            rect.height = resBlock.getEffectiveHeight();
        }
        // A later result for the same index replaces the earlier one.
        reslist.set(index, resBlock);
    }

    public BIAnalyReport result() {
        // Built only once; later calls return the same report even if reslist changed since.
        if (sheet == null) {
            sheet = new BIAnalyReport();
            ws.copyReportAttr(sheet);
            int size = reslist.size();
            for (int i = 0; i < size; i++) {
                // Blocks are added in index order, and any slot never filled by addResult is added
                // as null.
                sheet.addBlock((AnalyPolyBlock) reslist.get(i));
            }
        }
        return sheet;
    }

    /**
     * 返回计算执行器的类型
     *
     * @return 类型
     */
    public Actor getExeType() {
        return ActorFactory.getActor("bi");
    }

}
