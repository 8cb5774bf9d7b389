/*
 * Reports as JSON whether the current user counts as admin, with isAdmin set to the string "true"
 * or "false".
 */
package com.fr.bi.web.action3;

import com.fr.fs.web.service.ServiceUtils;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JudgeAdminAction extends BaseDesignAction {

    @Override
    public String getCMD() {
        return "judge_isAdmin";
    }


    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo) throws Exception {
        long radminid = ServiceUtils.getCurrentUserID(req);
        JSONObject json=new JSONObject();
        // Only the user ID -999 gives "true". The flag is a string rather than a JSON boolean, so
        // clients must compare text.
        if(radminid == -999){
            json.put("isAdmin","true");
        }else{
            json.put("isAdmin","false");
        }
        PrintWriter pw = WebUtils.createPrintWriter(res);
        pw.print(json);
        pw.flush();
        pw.close();
        return ;
    }
}
