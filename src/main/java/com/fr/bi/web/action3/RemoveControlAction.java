/*
 * Removes a named control from the design session, or renames it when isRename is present, using
 * the name and oldName parameters.
 */
package com.fr.bi.web.action3;

import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RemoveControlAction extends BaseDesignAction {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res,
                          String sessionIDInfo) throws Exception {
        SessionIDInfor sessionIDInfor = SessionDealWith.getSessionIDInfor(sessionIDInfo);
        // A missing or non-design session, or a missing name, ends the request with no response
        // body and no change.
        if(sessionIDInfor==null||!(sessionIDInfor instanceof BIDesignSessionIDInfo)){
            return;
        }
        BIDesignSessionIDInfo biSession = (BIDesignSessionIDInfo) sessionIDInfor;
        String isRename = WebUtils.getHTTPRequestParameter(req, "isRename");
        String name = WebUtils.getHTTPRequestParameter(req, "name");
        if(name==null){
            return;
        }
        // The presence of isRename alone selects renaming. In that branch, name is the new name,
        // and a missing oldName leaves everything unchanged.
        if(isRename == null) {
            biSession.removeControl(name);
        }else{
            String oldName = WebUtils.getHTTPRequestParameter(req, "oldName");
            if(oldName!=null) {
                biSession.renameControl(oldName, name);
            }
        }
    }



    @Override
    public String getCMD() {
        return "remove_control";
    }

    public static void main(String[] args){
    }
}
