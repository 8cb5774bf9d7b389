/*
 * Builds a dashboard style preview. It reads the bundled preview.fbi design and opens a new design
 * session marked as previewed. It then renders the bi_dezi.html template with the session id, the
 * design's report setting and the VT4FBI JSON under "reg". No existing session is needed, because
 * it creates its own.
 */
package com.fr.bi.web.actions;

import com.fr.base.BaseUtils;
import com.fr.base.BaseXMLUtils;
import com.fr.bi.VT4FBI;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.design.session.BIWeblet;
import com.fr.bi.fs.BIDesignSetting;
import com.fr.json.JSONObject;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StylePreviewAction extends ActionNoSessionCMD {

    @Override
    public String getCMD() {
        return "get_style_preview";
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        BIDesignSetting biDesignSetting = (BIDesignSetting) BaseXMLUtils.readXMLFile(BaseUtils.readResource("/com/fr/bi/web/images/preview/preview.fbi"), new BIDesignSetting());
        JSONObject popConfig = biDesignSetting.getReportSetting();
        // The new session is looked up right after it is created, so it can be flagged before the
        // page carrying its id is sent.
        String sessionId = SessionDealWith.generateSessionID(req, res, new BIWeblet());
        BIDesignSessionIDInfo sessionIDInfor = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(sessionId);
        sessionIDInfor.setDashboardPreviewed(true);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("sessionID", sessionId);
        map.put("popConfig", popConfig);
        map.put("reg", VT4FBI.toJSONObject());
        WebUtils.writeOutTemplate("/com/fr/bi/web/html/bi_dezi.html", res, map);
    }
}
