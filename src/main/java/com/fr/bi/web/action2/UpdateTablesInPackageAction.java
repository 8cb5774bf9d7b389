/*
 * Handles update_tables_in_package, which picks its work from the option parameter. "generate"
 * renames a business package, and "addAll" saves a JSON array of table keys into one. Any change
 * is persisted through persistResources. On success the reply is the string ok, even for an
 * unknown option that changes nothing.
 */
package com.fr.bi.web.action2;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.web.utils.WebUtils;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdateTablesInPackageAction extends AbstractCMDAction {
    @Override
    public String getCMD() {
        return "update_tables_in_package";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String option = WebUtils.getHTTPRequestParameter(request, "option");
        String packName = WebUtils.getHTTPRequestParameter(request, "package_name");
        if (ComparatorUtils.equals(option, "generate")) {
            String new_package_name = WebUtils.getHTTPRequestParameter(request, "new_package_name");
            // A missing or unchanged new name skips both the rename and the write.
            if (new_package_name != null && !ComparatorUtils.equals(packName, new_package_name)) {
                BIInterfaceAdapter.getBIBusiPackManager().renameBusiPack(packName, new_package_name);
                persistResources();
            }
        } else if (ComparatorUtils.equals(option, "addAll")) {
            String table_keys = WebUtils.getHTTPRequestParameter(request, "tables");
            JSONArray tableKeys = new JSONArray(table_keys);
            BIInterfaceAdapter.getBIBusiPackManager().savePackInforByName(packName, tableKeys);
            persistResources();
        }
        WebUtils.printAsString(response, "ok");
    }

    /**
     * Writes the business package manager and then the connection manager. A failure is logged and
     * rethrown unchecked, so the ok reply is not sent.
     */
    private void persistResources() {
        try {
            FRContext.getCurrentEnv().writeResource(BIInterfaceAdapter.getBIBusiPackManager());
            FRContext.getCurrentEnv().writeResource(BIConnectionManager.getInstance());
        } catch (Exception e) {
            FRContext.getLogger().log(Level.WARNING, e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

}
