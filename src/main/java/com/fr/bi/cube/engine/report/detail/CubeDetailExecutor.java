/*
 * Runs a detail widget through the report sheet-execution pipeline in two phases. execute4Expand
 * builds the cell grid by handing the widget's dimensions, target table, views, sort targets and
 * the requested page to a DetailExecutor. execute4Poly or execute4ECReport then wraps that grid
 * into a result block or worksheet cloned from the template without its cells. The grid is state
 * shared between the phases, so execute4Expand must run first, and each output method clears the
 * held references once its result is built. A single static BITableStyle is shared by every
 * instance.
 */
package com.fr.bi.cube.engine.report.detail;

import com.fr.base.FRContext;
import com.fr.bi.cube.engine.exception.NoneAccessablePrivilegeException;
import com.fr.bi.cube.engine.report.CBCell;
import com.fr.bi.cube.engine.report.CBCellCase;
import com.fr.bi.data.BITableKey;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.report.data.detailtarget.BIDetailTarget;
import com.fr.bi.report.data.target.style.BITableStyle;
import com.fr.bi.report.poly.BIPolyAnalyECBlock;
import com.fr.bi.report.widget.BIDetailWidget;
import com.fr.general.DateUtils;
import com.fr.report.block.ResultBlock;
import com.fr.report.cell.cellattr.CellGUIAttr;
import com.fr.report.core.reserve.ExecuteParameterMapNameSpace;
import com.fr.report.core.sheet.SheetExecuter;
import com.fr.report.elementcase.TemplateElementCase;
import com.fr.report.poly.AbstractPolyECBlock;
import com.fr.report.poly.ResultECBlock;
import com.fr.report.report.Report;
import com.fr.report.report.ResultECReport;
import com.fr.report.report.TemplateReport;
import com.fr.report.worksheet.AbstractResECWorkSheet;
import com.fr.report.worksheet.PageRWorkSheet;
import com.fr.report.worksheet.WorkSheet;
import com.fr.script.Calculator;
import com.fr.stable.Actor;
import com.fr.web.core.SessionDealWith;

import java.util.Map;
import java.util.logging.Level;

public class CubeDetailExecutor extends SheetExecuter {

    private static final long serialVersionUID = 7869582707254192595L;
    private TemplateElementCase elementCase; //模板
    private BIDetailWidget widget;
    private Calculator cal;//计算公式
    private CBCell[][] cbcells;//导出报表的数据
    private Report report;
    private String sessionID;
    /**
     * Static, so all executor instances read and change the same style object.
     */
    private static BITableStyle biTableStyle = new BITableStyle();
    /**
     * Defaults to 1, but the constructor always overwrites it with the caller's page.
     */
    private int page = 1;

    public static BITableStyle getBITableStyle() {
        return biTableStyle;
    }

    public CubeDetailExecutor(TemplateReport report, BIDetailWidget widget, String sessionID, AbstractPolyECBlock elementCase, Map parameters, int page) {

        super(parameters);
        this.report = report;
        this.widget = widget;
        this.sessionID = sessionID;
        this.elementCase = elementCase;
        this.page = page;
        this.initCalculator(parameters);
    }

    /**
     * Creates a fresh calculator and pushes the request parameter map onto it as a name space, so
     * parameters can be resolved by name.
     */
    private void initCalculator(Map parameters) {
        cal = Calculator.createCalculator();
        cal.pushNameSpace(ExecuteParameterMapNameSpace.create(parameters));
    }

    @Override
    public long execute4Expand(Actor base) {
        // The start time is returned so the output phase can log the elapsed time measured from
        // it.
        long t0 = System.currentTimeMillis();
        try {
            execute();
        } catch (NoneAccessablePrivilegeException e) {
            throw e;
        } catch (Exception e) {
            FRContext.getLogger().log(Level.WARNING, e.getMessage(), e);
            throw new RuntimeException(e);
        }
        return t0;
    }

    private void execute() throws NoneAccessablePrivilegeException {
        BIDesignSessionIDInfo sessionInfo = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(sessionID);
        // An unknown session builds nothing and leaves an empty cell grid.
        if (sessionInfo == null) {
            cbcells = new CBCell[0][0];
            return;
        }
        BIDetailTarget[] targets = widget.getAllDimension();
        BITableKey table = widget.getTargetDimension();
        String[] views = widget.getViews();
        String widgetName = widget.getParentWidget();
        String[] sortTargets = widget.getSortTargets();
        DetailExecutor executor = new DetailExecutor(widget, table, targets, views, sortTargets, widgetName, page, sessionID);
        cbcells = executor.createCellElement();
    }


    @Override
    public ResultBlock execute4Poly(Actor base, long t0) {
        // The template block is cloned without its cells, and the computed grid is then installed
        // as the clone's cell case.
        ResultECBlock tbs = new BIPolyAnalyECBlock();
        try {
            ((AbstractPolyECBlock) elementCase).cloneWithoutCellCase(tbs);
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        tbs.setCellCase(new CBCellCase(cbcells));
        int rlen = cbcells.length;
        for (int i = 0; i < rlen; i++) {
            int clen = cbcells[i].length;
            for (int j = 0; j < clen; j++) {
                // Cells flagged to show as HTML keep their column width; every other entry of the
                // grid goes through column-width shrinking.
                CellGUIAttr attr = cbcells[i][j] == null ? null : cbcells[i][j].getCellGUIAttr();
                if (attr != null && attr.isShowAsHTML()) {
                    continue;
                }
                tbs.shrinkTOFitColumnWidthForCellElement(cbcells[i][j]);
            }
        }
        FRContext.getLogger().log(Level.WARNING, DateUtils.timeCostFrom(t0) + " beb time");
        // References are cleared only after the result block has taken the grid.
        release();
        return tbs;
    }


    protected ResultECReport execute4ECReport(Actor base, long t0) {
        // The incoming start time is replaced, so the log line measures only the worksheet
        // building below.
        t0 = System.currentTimeMillis();
        ResultECReport tbs = this.getResultReport((WorkSheet) report);
        FRContext.getLogger().log(Level.WARNING, DateUtils.timeCostFrom(t0) + " p2");
        release();
        return tbs;
    }

    /**
     * Nulls everything that holds report data; sessionID and page are kept.
     */
    private void release() {
        elementCase = null;
        widget = null;
        cal = null;
        cbcells = null;
        report = null;
    }

    private ResultECReport getResultReport(WorkSheet report) {
        PageRWorkSheet tbs = new PageRWorkSheet();
        try {
            report.cloneWithoutCellCase(tbs);
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        ((AbstractResECWorkSheet) (Object) tbs).setCellCase(new CBCellCase(cbcells));
        return (ResultECReport) (Object) tbs;
    }

}
