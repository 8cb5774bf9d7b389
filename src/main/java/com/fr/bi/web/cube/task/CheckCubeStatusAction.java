/*
 * Reports the cube engine's current status as a JSON object with a single "status" field. The
 * value is taken from the shared cube manager singleton once the request has passed the privilege
 * check.
 */
package com.fr.bi.web.cube.task;

import com.fr.bi.cube.engine.SingleCubeManager;
import com.fr.bi.web.action2.AbstractCMDAction;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CheckCubeStatusAction extends AbstractCMDAction {

    @Override
    public String getCMD() {
        return "check_cube_status";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        WebUtils.printAsJSON(res, new JSONObject().put("status", SingleCubeManager.getInstance().checkCubeStatus()));
    }
}
