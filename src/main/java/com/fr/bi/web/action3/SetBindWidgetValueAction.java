/*
 * Handles set_bind_widget_value in a design session by reading the config JSON and, when all five
 * binding keys are present, building a drill filter from it. The kind of filter depends on the
 * shape of widget_value, and no response body is written.
 */
package com.fr.bi.web.action3;

import com.fr.bi.cube.engine.store.filter.FilterDimensionForDrill;
import com.fr.bi.cube.engine.store.filter.FilterTargetForDrill;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SetBindWidgetValueAction extends BaseDesignAction {

    @Override
    public String getCMD() {
        return "set_bind_widget_value";
    }

    /**
     * All five keys must exist; a config missing any of them is ignored without error.
     */
    private boolean hasRequiredWidgetKeys(JSONObject jWidgetDes) {
        return jWidgetDes.has("cur_target_name")
                && jWidgetDes.has("widget_name")
                && jWidgetDes.has("target_name")
                && jWidgetDes.has("is_cal_target")
                && jWidgetDes.has("widget_value");
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        SessionIDInfor sessionIDInfor = SessionDealWith.getSessionIDInfor(sessionID);
        if(sessionIDInfor != null && sessionIDInfor instanceof BIDesignSessionIDInfo) {
            BIDesignSessionIDInfo info = (BIDesignSessionIDInfo) sessionIDInfor;
            String jsonString = WebUtils.getHTTPRequestParameter(req, "config");
            // A request without a config parameter ends here with nothing parsed.
            if (jsonString == null) {
                return;
            }
            FilterDimensionForDrill widget;
            JSONObject jWidgetDes = new JSONObject(jsonString);

            if (hasRequiredWidgetKeys(jWidgetDes)) {
                String curTargetName = jWidgetDes.getString("cur_target_name");
                String widgetName = jWidgetDes.getString("widget_name");
                String targetName = jWidgetDes.getString("target_name");
                Boolean isCalTarget = jWidgetDes.getBoolean("is_cal_target");
                Object jWidgetValue = jWidgetDes.get("widget_value");

                // An array value yields a dimension drill filter, and any other value, such as a
                // single number or string, yields a target drill filter. FilterTargetForDrill is
                // assignable to the same variable, so the parseJSON call below runs on either
                // kind.
                if(jWidgetValue instanceof JSONArray){
                    widget = new FilterDimensionForDrill();
                }else{
                    widget = new FilterTargetForDrill();
                }
                widget.parseJSON(jWidgetDes);
            }
        }
    }
}
