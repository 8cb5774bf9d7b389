/*
 * Renders a table described by the table parameter as HTML through BISettingFieldExcel, and writes
 * the markup straight to the response. When a session ID is present and VT4FBI.supportExcelView()
 * returns false, the bi_no_lic.html template is written instead and no table is built.
 */
package com.fr.bi.web.action3;

import com.fr.bi.VT4FBI;
import com.fr.bi.io.BISettingFieldExcel;
import com.fr.json.JSONObject;
import com.fr.stable.html.Tag;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HtmlFromExcelAction extends BaseDesignAction {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res,
                          String sessionIDInfo) throws Exception {
        //and session != null
        if(sessionIDInfo != null && !VT4FBI.supportExcelView()) {
            Map<String, String> envirmentMap = new HashMap<String, String>();
            // This fixed text reaches the template as its message entry.
            envirmentMap.put("message", "\u60a8\u5f53\u524d\u8bb8\u53ef\u6587\u4ef6\u4e0d\u652f\u6301\u4ee5\u5b9e\u9645\u8868\u5c55\u793a\u6570\u636e\uff0c\u5f53\u524d\u754c\u9762\u65e0\u6cd5\u6b63\u786e\u663e\u793a\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458");
            WebUtils.writeOutTemplate("/com/fr/bi/web/html/bi_no_lic.html", res, envirmentMap);
            return;
        }
        String json = WebUtils.getHTTPRequestParameter(req, "table");
        JSONObject transformer = new JSONObject(json);
        BISettingFieldExcel field = new BISettingFieldExcel(transformer);
        // The renderer gets the request and the resolved session info, not the raw ID string.
        Tag excel = field.getHtmlFromExcel(req, SessionDealWith.getSessionIDInfor(sessionIDInfo));
        PrintWriter pw = WebUtils.createPrintWriter(res);
        pw.write(excel.toHtml());
        pw.flush();
        pw.close();
    }

    @Override
    public String getCMD() {
        return "get_html_from_excel";
    }
}
