/*
 * Deletes the named business packages, strips the same names from the package groups, saves the
 * manager and answers "ok".
 */
package com.fr.bi.web.action2;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.json.JSONArray;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 删除业务包（package_names为包名的数组），并从各分组中去掉
 */
public class RemovePackageAction extends AbstractCMDAction {
    @Override
    public String getCMD() {
        return "remove_package";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // package_names holds a JSON array of names, for example ["sales","hr"] becomes the array
        // {"sales","hr"}; an empty array removes nothing but still saves.
        JSONArray ja = new JSONArray(WebUtils.getHTTPRequestParameter(req, "package_names"));
        String[] names = new String[ja.length()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ja.getString(i);
        }
        BIInterfaceAdapter.getBIBusiPackManager().removePackagesByNames(names);
        BIInterfaceAdapter.getBIBusiPackManager().removePackageGroupByNames(names);
        // Saves the updated manager as an env resource after both removals, so the stored copy
        // reflects both the package and the group changes.
        FRContext.getCurrentEnv().writeResource(BIInterfaceAdapter.getBIBusiPackManager());
        WebUtils.printAsString(res, "ok");
    }
}
