/*
 * Handles the add_package command after the privilege check. In the requested group it creates an
 * empty business pack, stores the pack manager through the current environment, and writes the
 * generated pack name as the response body.
 */
package com.fr.bi.web.action2;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 在分组group中新建一个空业务包，返回它的名字（之后用update_tables_in_package的generate改名、addAll加表）
 */
public class AddPackageAction extends AbstractCMDAction {
    @Override
    public String getCMD() {
        // Command name this action answers to.
        return "add_package";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Without "group" no pack is added and the response stays empty.
        String group = WebUtils.getHTTPRequestParameter(req, "group");
        if (group != null) {
            // The manager generates and returns the new pack's name.
            String name = BIInterfaceAdapter.getBIBusiPackManager().addAnEmptyPack(group);
            // Writes the manager as a resource after the pack is added, so the new pack is stored
            // before its name is returned.
            FRContext.getCurrentEnv().writeResource(BIInterfaceAdapter.getBIBusiPackManager());
            WebUtils.printAsString(res, name);
        }
    }
}
