/*
 * Writes one widget's full export book as HTML for a design session: the session gives the book by
 * the id parameter, and the first block of its first report is rendered with the BI HTML and cell
 * writers straight into the response.
 */
package com.fr.bi.web.actions;

import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.main.bianalysis.BIAnalyResultWorkBook;
import com.fr.bi.report.BIHtmlWriter;
import com.fr.bi.report.cell.BICellWriter;
import com.fr.report.block.AnalyPolyBlock;
import com.fr.report.core.ReportUtils;
import com.fr.stable.web.Repository;
import com.fr.web.core.ActionCMD;
import com.fr.web.core.ErrorHandlerHelper;
import com.fr.web.core.ReportRepositoryDeal;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 导出组件的全部数据（参数id为组件名），接到会话的BIDesignSessionIDInfo.getExportBookByName
 */
public class ExportWidgetAction implements ActionCMD {

    @Override
    public String getCMD() {
        return "bi_export_widget";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String op) throws Exception {
        BIDesignSessionIDInfo sessionID = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(op);
        if (sessionID == null) {
            ErrorHandlerHelper.getErrorHandler().error(req, res, "Reportlet SessionID: \"" + op + "\" time out.");
            return;
        }
        BIAnalyResultWorkBook book = (BIAnalyResultWorkBook) sessionID.getExportBookByName(WebUtils.getHTTPRequestParameter(req, "id"));
        // An unknown widget name gives an empty body, not the error handler's page.
        if (book == null) {
            WebUtils.printAsString(res, "");
            return;
        }
        Repository repo = new ReportRepositoryDeal(req, sessionID, 96);
        // Only block 0 of report 0 is exported; any other report or block in the book is left out.
        AnalyPolyBlock block = book.getBIAnalyReport(0).getBlock(0);
        PrintWriter pw = WebUtils.createPrintWriter(res);
        // The same repository feeds both the cell writer and getTag, and the report settings come
        // from report 0 to match the block.
        pw.write(block.getTag(BIHtmlWriter.getInstance(), new BICellWriter(repo, 0, ReportUtils.getReportSettings(book.getReport(0))), 0, repo).toString());
        pw.flush();
        // The writer is flushed and closed here, so nothing more can be written to this response.
        pw.close();
    }
}
