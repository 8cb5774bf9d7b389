/*
 * Handles "delete_data_link" by removing the named database connection from the shared datasource
 * manager, then writing the manager back through the current environment.
 */
package com.fr.bi.web.action2;

import com.fr.base.FRContext;
import com.fr.file.DatasourceManager;
import com.fr.web.utils.WebUtils;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeleteDataLinkAction extends AbstractCMDAction {

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        DatasourceManager dsManager = DatasourceManager.getInstance();
        Iterator names = dsManager.getConnectionNameIterator();
        String name = WebUtils.getHTTPRequestParameter(req, "name");
        // Without a name, nothing is removed or written. With a name that matches no connection,
        // the loop removes nothing, but the manager is still written.
        if (name != null) {
            while (names.hasNext()) {
                if (name.equals((String) names.next())) {
                    dsManager.removeConnection(name);
                    break;
                }
            }
            FRContext.getCurrentEnv().writeResource(dsManager);
        }
    }

    @Override
    public String getCMD() {
        return "delete_data_link";
    }
}
