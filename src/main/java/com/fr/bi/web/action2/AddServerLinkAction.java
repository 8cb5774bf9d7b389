/*
 * Handles the "add_server_link" command. It builds database table data from a connection name and
 * a query taken from the request, registers it under the requested name in the shared datasource
 * manager, and writes the manager back through the current environment.
 */
package com.fr.bi.web.action2;

import com.fr.base.FRContext;
import com.fr.bi.data.db.ServerLinkInformation;
import com.fr.data.impl.DBTableData;
import com.fr.file.DatasourceManager;
import com.fr.general.Decrypt;
import com.fr.stable.StringUtils;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddServerLinkAction extends AbstractCMDAction {

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String dataLinkName = WebUtils.getHTTPRequestParameter(req, "dataLinkName");
        String name = WebUtils.getHTTPRequestParameter(req, "name");
        String query = WebUtils.getHTTPRequestParameter(req, "query");
        // An empty or missing query skips decryption and reaches the table data unchanged.
        if (StringUtils.isNotEmpty(query)) {
            query = Decrypt.decrypt(query, "YOUR_QUERY_KEY");
        }
        DBTableData tableData = new ServerLinkInformation(dataLinkName, query).createDBTableData();
        DatasourceManager dsManager = DatasourceManager.getInstance();
        dsManager.putTableData(name, tableData);
        FRContext.getCurrentEnv().writeResource(dsManager);
    }

    @Override
    public String getCMD() {
        return "add_server_link";
    }
}
