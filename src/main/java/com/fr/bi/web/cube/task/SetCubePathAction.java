/*
 * Changes the cube storage path to the "fileName" parameter. It then writes the business-package
 * manager through the current environment's writeResource and answers with an empty string.
 */
package com.fr.bi.web.cube.task;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.cube.engine.SingleCubeManager;
import com.fr.bi.web.action2.AbstractCMDAction;
import com.fr.web.utils.WebUtils;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SetCubePathAction extends AbstractCMDAction {

    @Override
    public String getCMD() {
        return "set_cube_path";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String jsonConfig = WebUtils.getHTTPRequestParameter(req, "fileName");
        SingleCubeManager.getInstance().resetCubePath(jsonConfig);
        // A failed write is logged as a warning and rethrown, so the empty reply is not sent. The
        // cube path was already reset before the write was attempted.
        try {
            FRContext.getCurrentEnv().writeResource(BIInterfaceAdapter.getBIBusiPackManager());
        } catch (Exception e) {
            FRContext.getLogger().log(Level.WARNING, e.getMessage(), e);
            throw e;
        }
        WebUtils.printAsString(res, "");
    }
}
