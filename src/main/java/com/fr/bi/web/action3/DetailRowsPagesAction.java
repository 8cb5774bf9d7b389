/*
 * Reports paging progress for one widget of a design session as JSON: its total rows, its total
 * pages and whether page calculation has finished. The session is looked up from the id passed in,
 * and the widgetName request parameter chooses the widget.
 */
package com.fr.bi.web.action3;

import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.json.JSONObject;
import com.fr.web.core.ErrorHandlerHelper;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 请求是否结束和分页信息
 */
public class DetailRowsPagesAction extends BaseDesignAction {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws Exception {
        BIDesignSessionIDInfo sessionDealWithBean = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(sessionIDInfo);
        // When no session is found for this id, an error goes out through the shared handler
        // instead of JSON.
        if (sessionDealWithBean == null) {
            ErrorHandlerHelper.getErrorHandler().error(req, res, "Reportlet SessionID: \"" + sessionIDInfo + "\" time out.");
        } else {
            String widgetName = WebUtils.getHTTPRequestParameter(req, "widgetName");
            long total = sessionDealWithBean.getWidgetTotalRows(widgetName);
            int totalPages = sessionDealWithBean.getWidgetTotalPages(widgetName);
            boolean isFinished = sessionDealWithBean.isWidgetPageCalculateFinished(widgetName);

            JSONObject jo = new JSONObject();
            // Counts of zero or less are left out rather than sent. With totalPages 0 and total
            // 250, the output holds only totalRows and isFinished.
            if (totalPages > 0) {
                jo.put("totalPages", totalPages);
            }
            if (total > 0) {
                jo.put("totalRows", total);
            }
            jo.put("isFinished", isFinished);
            WebUtils.printAsJSON(res, jo);
        }
    }

    @Override
    public String getCMD() {
        return "get_detail_rows_pages";
    }
}
