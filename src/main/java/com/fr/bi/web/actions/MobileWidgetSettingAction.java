/*
 * Applies a widget configuration sent by a mobile client to the session's report and replies with
 * the widget's computed data as JSON. The widget is parsed for the current user and given the
 * session's parameter filters. It then replaces the report widget with the same name, and its cube
 * result is fetched. The reply holds either page and html, or an error message.
 */
package com.fr.bi.web.actions;

import com.fr.bi.cube.engine.exception.NoneAccessablePrivilegeException;
import com.fr.bi.cube.engine.exception.NoneRegisterationException;
import com.fr.bi.cube.engine.exception.TooManySumarysException;
import com.fr.bi.cube.engine.result.NewCrossRoot;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.report.BIReport;
import com.fr.bi.report.widget.BISumaryWidget;
import com.fr.bi.report.widget.BIWidget;
import com.fr.bi.util.BIWidgetUtils;
import com.fr.fs.web.NoPrivilegeException;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.json.JSONObject;
import com.fr.web.core.ActionCMD;
import com.fr.web.core.ErrorHandlerHelper;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MobileWidgetSettingAction implements ActionCMD {


    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String op) throws Exception {
        BIDesignSessionIDInfo sessionID = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(op);
        //验证操作模块是否超时
        if (sessionID == null) {
            ErrorHandlerHelper.getErrorHandler().error(req, res, "Reportlet SessionID: \"" + op + "\" time out.");
            return;
        }
        //获得bi报表对象
        String text = WebUtils.getHTTPRequestParameter(req, "config");
        BIWidget widget = BIWidgetUtils.parseWidget(new JSONObject(text), ServiceUtils.getCurrentUserID(req));
        BIReport biReport = sessionID.getBIReport();
        //将参数组件表的信息转换为widget过滤
        sessionID.dealWithParaFilters(widget);
        // The replacement happens before the result is computed, so the session keeps the new
        // settings even when computing fails below.
        biReport.setWidget(biReport.getWidgetIndexByName(widget.getWidgetName()), widget);
        Object result = null;
        PrintWriter p = WebUtils.createPrintWriter(res);
        JSONObject jo = new JSONObject();
        // The four listed failures become an error entry in the reply. Any other exception
        // propagates, and no JSON is written.
        try {
            result = widget.getCubeNode(op);
        } catch (NoPrivilegeException e) {
            jo.put("error", "No Privilege");
        } catch (TooManySumarysException te) {
            jo.put("error", "Too Many Sumary");
        } catch (NoneRegisterationException ne) {
            jo.put("error", ne.getRegisterationMsg());
        } catch (NoneAccessablePrivilegeException ne) {
            jo.put("error", "None Accessable Privilege");
        }
        // The html value depends on the result type. A Node is serialized with
        // getUsedDimensions(false) and the target keys. A JSONObject is passed through. A
        // NewCrossRoot uses getUsedDimensions(false) and getUsedDimensions(true) together with the
        // target keys. Any other type leaves the reply without page or html.
        if (result != null) {
            int totalPage = sessionID.getWidgetTotalPages(widget.getWidgetName());
            if (result instanceof Node) {
                jo.put("page", totalPage);
                BISumaryWidget sw = (BISumaryWidget) widget;
                jo.put("html", ((Node) result).toJSONObject(sw.getUsedDimensions(false),
                        sw.getTargetsKey(), -1));
            } else if (result instanceof JSONObject) {
                jo.put("page", totalPage);
                jo.put("html", result);
            } else if (result instanceof NewCrossRoot) {
                jo.put("page", totalPage);
                BISumaryWidget sw = (BISumaryWidget) widget;
                jo.put("html", ((NewCrossRoot) result).toJSONObject(sw.getUsedDimensions(false), sw.getUsedDimensions(true), sw.getTargetsKey()));
            }
        } else if (!jo.has("error")) {
            jo.put("error", "Null Pointer Error");
        }
        p.print(jo);
        p.flush();
        p.close();
    }


    @Override
    public String getCMD() {
        return "mobile_widget_setting";
    }
}
