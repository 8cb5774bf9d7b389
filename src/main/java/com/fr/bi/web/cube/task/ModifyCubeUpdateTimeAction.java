/*
 * Reads and optionally replaces the cube update schedule. A non-blank "frequency" parameter,
 * holding a JSON array, is handed to the business-package manager before the reply is built. The
 * manager's schedule array is then written back in either case.
 */
package com.fr.bi.web.cube.task;

import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.web.action2.AbstractCMDAction;
import com.fr.json.JSONArray;
import com.fr.stable.StringUtils;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ModifyCubeUpdateTimeAction extends AbstractCMDAction {

    @Override
    public String getCMD() {
        return "get_and_modify_cube_update_time_action";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String config = WebUtils.getHTTPRequestParameter(req, "frequency");
        // A blank or missing parameter skips the update, making the call a plain read.
        if (!StringUtils.isBlank(config)) {
            JSONArray jsonObject = new JSONArray(config);
            BIInterfaceAdapter.getBIBusiPackManager().parseUpdateFrequeryHour(jsonObject);
        }
        WebUtils.printAsJSON(res, BIInterfaceAdapter.getBIBusiPackManager().createUpdateFrequeryJSONArray());
    }
}
