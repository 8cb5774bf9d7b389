/*
 * Serves the "get_all_business_packages" command. When BIBaseUtils.isInvalid() reports true, it
 * replies with the JSON object {"invalid": true}; otherwise it replies with the business package
 * manager's JSON array, which includes package counts.
 */
package com.fr.bi.web.action2;

import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.cube.engine.utils.BIBaseUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetAllBusinessPackagesAction extends AbstractCMDAction {

    @Override
    public String getCMD() {
        return "get_all_business_packages";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Callers must handle two reply shapes: an object from this branch and an array from the
        // other.
        if (BIBaseUtils.isInvalid()) {
            JSONObject jo = new JSONObject();
            jo.put("invalid", true);
            WebUtils.printAsJSON(res, jo);
        } else {
            JSONArray json = BIInterfaceAdapter.getBIBusiPackManager().asJsonWithPackageCount();
            WebUtils.printAsJSON(res, json);
        }
    }
}
