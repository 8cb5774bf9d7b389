/*
 * Serves "get_cube_log" by asking the BILogManager singleton for its JSON snapshot and writing it
 * unchanged as the response; no request parameter is read.
 */
package com.fr.bi.web.action2;

import com.fr.bi.log.BILogManager;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetCubeLogAction extends AbstractCMDAction {

    @Override
    public String getCMD() {
        return "get_cube_log";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        JSONObject jo = BILogManager.getInstance().createJSON();
        WebUtils.printAsJSON(res, jo);
    }
}
