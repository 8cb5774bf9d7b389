/*
 * Returns the stored update setting for one table. The "table" parameter carries table
 * configuration JSON, which is parsed into a table conf. The conf's key then looks up the setting
 * in the business-package manager.
 */
package com.fr.bi.web.cube.task;

import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.data.BITableConf;
import com.fr.bi.web.action2.AbstractCMDAction;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetSingleTableUpdateAction extends AbstractCMDAction {

    @Override
    public String getCMD() {
        return "get_single_table_update_action";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String tableJson = WebUtils.getHTTPRequestParameter(req, "table");
        // Without the "table" parameter this method writes nothing to the response.
        if (tableJson != null) {
            BITableConf conf = new BITableConf();
            conf.parseJSON(new JSONObject(tableJson));
            WebUtils.printAsJSON(res, BIInterfaceAdapter.getBIBusiPackManager().getSingleTableUpdateAction(conf.createKey()).createJSON());
        }
    }

}
