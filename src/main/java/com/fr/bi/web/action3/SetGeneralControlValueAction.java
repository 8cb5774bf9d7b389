/*
 * Stores or clears the filter held by a named quick control in the caller's design session, for
 * the set_general_control_value command. The value parameter is parsed into a TargetFilter for the
 * current user. A parsed filter replaces the control's value as a one-element list, while a null
 * result removes the control. Nothing is written to the response.
 */
package com.fr.bi.web.action3;

import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.report.data.target.filter.GeneralFilter;
import com.fr.bi.report.data.target.filter.TargetFilter;
import com.fr.fs.web.service.ServiceUtils;
import com.fr.json.JSONObject;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 设置快速控件的值
 * 这里不需要记录是否是初始的值，直接强设
 */
public class SetGeneralControlValueAction extends BaseDesignAction {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        SessionIDInfor se = SessionDealWith.getSessionIDInfor(sessionID);
        // A missing or non-design session ends the request silently and leaves session state
        // unchanged.
        if(se==null||!(se instanceof BIDesignSessionIDInfo)){
            return;
        }
        long userId = ServiceUtils.getCurrentUserID(req);
        BIDesignSessionIDInfo user = (BIDesignSessionIDInfo)se;
        String name = WebUtils.getHTTPRequestParameter(req, "name");
        String value = WebUtils.getHTTPRequestParameter(req, "value");
        TargetFilter filter = GeneralFilter.parseFilter(new JSONObject(value),userId);
        if(filter == null){
            user.removeControl(name);
        }else{
            List<TargetFilter> list = new ArrayList<TargetFilter>();
            list.add(filter);
            user.setControlValue(name,list);
        }
    }

    @Override
    public String getCMD() {
        return "set_general_control_value";
    }

    public static void main(String[] args){
    }

}
