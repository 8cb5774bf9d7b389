/*
 * Stores a per-table update setting, the write counterpart of get_single_table_update_action. The
 * "config" parameter is parsed as JSON into a single-table update action and handed to the
 * business-package manager.
 */
package com.fr.bi.web.cube.task;

import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.aconfig.singletable.SingleTableUpdateAction;
import com.fr.bi.web.action2.AbstractCMDAction;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 设置单表的更新方式
 */
public class SetSingleTableUpdateAction extends AbstractCMDAction {


    @Override
    public String getCMD() {
        return "set_single_table_update_action";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String jsonConfig = WebUtils.getHTTPRequestParameter(req, "config");
        // Without "config" nothing is changed, and in either case this method writes no response
        // body.
        if (jsonConfig != null) {
            SingleTableUpdateAction action = new SingleTableUpdateAction();
            action.parseJSON(new JSONObject(jsonConfig));
            BIInterfaceAdapter.getBIBusiPackManager().setSingleTableUpdateAction(action);
        }
    }
}
