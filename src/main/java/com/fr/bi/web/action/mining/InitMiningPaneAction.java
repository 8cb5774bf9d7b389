/*
 * Opens a BI page in a new session. The dealWidthWeblet overloads fill in a default pop-up config
 * and template, log the role kept in the HTTP session, and send unregistered installs to a licence
 * form. Otherwise they create a session ID for the weblet and pass it to renderMiningPage. That
 * method runs a chain of checks: product validity, available analysis packs, the user's packs and
 * cube index status. On the first failure it closes the session and writes an error template; if
 * all pass it writes the requested template. writeResponse picks between a JSON reply for mobile
 * clients and a rendered HTML template.
 */
package com.fr.bi.web.action.mining;

import com.fr.base.FRContext;
import com.fr.bi.VT4FBI;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.design.session.BIWeblet;
import com.fr.bi.web.action3.BaseDesignAction;
import com.fr.general.Inter;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;
import com.fr.stable.web.Weblet;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.reserve.FormletDealWith;
import com.fr.web.factory.WebletFactory;
import com.fr.web.utils.WebUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 初始化挖掘窗口；分析设计窗口（InitDeziPaneAction）也经此打开，只是模板不同
 */
public class InitMiningPaneAction extends BaseDesignAction {

    @Override
    public String getCMD() {
        return "init_mining_pane";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws Exception {
        // Opens with the mining template and no pop-up config.
        InitMiningPaneAction.dealWidthWeblet(req, res, new BIWeblet());
    }

    public static void dealWidthWeblet(HttpServletRequest req, HttpServletResponse res, Weblet biweblet) throws Exception {
        dealWidthWeblet(req, res, biweblet, null);
    }

    /**
     * Defaults to the mining page template; callers that need another page pass it through the
     * five-argument overload.
     */
    public static void dealWidthWeblet(HttpServletRequest req, HttpServletResponse res, Weblet biweblet, JSONObject jo) throws Exception {
        dealWidthWeblet(req, res, biweblet, jo, "/com/fr/bi/web/html/bi_mining.html");
    }

    public static void dealWidthWeblet(HttpServletRequest req, HttpServletResponse res, Weblet biweblet, JSONObject jo, String template) throws Exception {

        // getSession(false) reads the role without creating an HTTP session; with no session, the
        // logging is skipped.
        HttpSession httpSession = req.getSession(false);

        if (httpSession != null) {
            Object authority = httpSession.getAttribute("fr_authority");
            if (authority != null) {
                FRContext.getLogger().info(Inter.getLocText("INFO-Current_Role") + ":" + authority);
            }
        }
        // When the registration prompt applies, the licence form is rendered instead and no
        // session ID is generated.
        if (SessionDealWith.generateSessionID_isPromptRegisted(req)) {
            FormletDealWith.dealWithFormlet(req, res, WebletFactory.createEmbeddedWeblet("/com/fr/web/tpl/lic.frm"));
            return;
        }
        String sessionIDInfo = SessionDealWith.generateSessionID(req, res, biweblet);

        // The page is rendered only when a session ID was produced and is still registered;
        // otherwise the response is left empty.
        if (sessionIDInfo != null && SessionDealWith.hasSessionID(sessionIDInfo)) {
            renderMiningPage(req, res, sessionIDInfo, jo, template);

        }
    }

    //加载挖掘主页
    private static void renderMiningPage(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo, JSONObject jo, String template) throws Exception {
        // Any non-blank value counts as true, so isMobile=false still selects mobile output.
        boolean isMobile = !StringUtils.isBlank(WebUtils.getHTTPRequestParameter(req, "isMobile"));
        boolean isCached = !StringUtils.isBlank(WebUtils.getHTTPRequestParameter(req, "isCached"));
        Map<String, Boolean> mobileOrCached = new HashMap<String, Boolean>();
        mobileOrCached.put("isMobile", isMobile);
        mobileOrCached.put("isCached", isCached);

        // The session just opened is closed first, and the invalid page gets an empty parameter
        // map instead of the attributes built below.
        if (BIBaseUtils.isInvalid()) {
            PrintWriter writer = WebUtils.createPrintWriter(res);
            SessionDealWith.closeSession(sessionIDInfo);
            writeResponse(new HashMap<String, Object>(), mobileOrCached, res, "/com/fr/bi/web/html/bi_invalid.html");
            writer.flush();
            writer.close();
            return;
        }
        BIDesignSessionIDInfo sessionIDInfor = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(sessionIDInfo);
        if (sessionIDInfor == null) {
            return;
        }
        Map<String, Object> attr_map = new HashMap<String, Object>();
        // Request parameters go in first, so the popConfig, sessionID, reg and edit entries put
        // afterwards replace any same-named parameters.
        attr_map.putAll(WebUtils.parameters4SessionIDInfor(req));
        if (jo != null) {
            attr_map.put("popConfig", jo);
        } else {
            // The literal string "null" is stored, not a Java null, so the template always
            // receives a value.
            attr_map.put("popConfig", "null");
        }
        attr_map.put("sessionID", sessionIDInfo);
        attr_map.put("reg", VT4FBI.toJSONObject());


        String isDebug = WebUtils.getHTTPRequestParameter(req, "__isdebug__");
        String edit = WebUtils.getHTTPRequestParameter(req, "edit");
        attr_map.put("edit", edit == null ? "null" : edit);

        // Each failing check below closes the session and renders the shared message template with
        // its own message. The order of the checks decides which message the user sees when
        // several fail.
        if (!BIInterfaceAdapter.getBIBusiPackManager().hasAvailableAnalysisPacks()) {
            PrintWriter writer = WebUtils.createPrintWriter(res);
            SessionDealWith.closeSession(sessionIDInfo);
            attr_map.put("message", "未发现业务包，请联系管理员");
            writeResponse(attr_map, mobileOrCached, res, "/com/fr/bi/web/html/bi_kzzkzzkzkzkzzkzkzkzzzzzzzz.html");
            writer.flush();
            writer.close();
            return;
        }
        //检查用户权限
        if (BIInterfaceAdapter.getBIBusiPackManager().getAllUserAviableBIPack(sessionIDInfor).length == 0) {
            PrintWriter writer = WebUtils.createPrintWriter(res);
            SessionDealWith.closeSession(sessionIDInfo);
            attr_map.put("message", "您没有权限访问任何业务包，请联系管理员");
            writeResponse(attr_map, mobileOrCached, res, "/com/fr/bi/web/html/bi_kzzkzzkzkzkzzkzkzkzzzzzzzz.html");
            writer.flush();
            writer.close();
            return;
        }
        //检查索引是否准备好了
        if (CubeIndexManager.getInstance().getStatus() != 2) {
            PrintWriter writer = WebUtils.createPrintWriter(res);
            SessionDealWith.closeSession(sessionIDInfo);
            attr_map.put("message", "系统正在准备数据，请耐心等待");
            attr_map.put("reload", "true");
            writeResponse(attr_map, mobileOrCached, res, "/com/fr/bi/web/html/bi_kzzkzzkzkzkzzkzkzkzzzzzzzz.html");
            writer.flush();
            writer.close();
            return;
        }
        writeResponse(attr_map, mobileOrCached, res, isDebug == null ? template : template);

    }

    private static void writeResponse(Map<String, Object> parameter, Map<String, Boolean> mobileOrCached, HttpServletResponse res, String template) throws Exception {
        // Mobile clients get only sessionID, plus popConfig unless isCached was set, and no
        // template is rendered. Both keys are always present in the map built by renderMiningPage,
        // so the unboxing here does not meet null.
        if (mobileOrCached.get("isMobile").booleanValue()) {

            JSONObject jo = new JSONObject();

            if (!mobileOrCached.get("isCached").booleanValue()) {
                jo.put("popConfig", parameter.get("popConfig"));
            }
            jo.put("sessionID", parameter.get("sessionID"));
            WebUtils.printAsJSON(res, jo);
        } else {
            WebUtils.writeOutTemplate(template, res, parameter);

        }
    }

}
