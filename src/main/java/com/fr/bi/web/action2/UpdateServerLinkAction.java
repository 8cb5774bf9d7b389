/*
 * Handles updata_server_link by building database table data from a connection name and a query.
 * It stores the result under the new name in the datasource manager, renaming the old entry first
 * when the name changed, and then writes the manager back.
 */
package com.fr.bi.web.action2;

import com.fr.base.FRContext;
import com.fr.bi.data.db.ServerLinkInformation;
import com.fr.data.impl.DBTableData;
import com.fr.file.DatasourceManager;
import com.fr.general.ComparatorUtils;
import com.fr.general.Decrypt;
import com.fr.stable.StringUtils;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdateServerLinkAction extends AbstractCMDAction {


    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String dataLinkName = WebUtils.getHTTPRequestParameter(req, "dataLinkName");
        String name = WebUtils.getHTTPRequestParameter(req, "name");
        String oldName = WebUtils.getHTTPRequestParameter(req, "oldName");
        String query = WebUtils.getHTTPRequestParameter(req, "query");
        // An empty or missing query is passed on unchanged; otherwise it is decrypted with a fixed
        // key before use.
        if (StringUtils.isNotEmpty(query)) {
            query = Decrypt.decrypt(query, "SECRET_KEY_PLACEHOLDER");
        }

        DBTableData dbTableData = new ServerLinkInformation(dataLinkName, query).createDBTableData();
        DatasourceManager manager = DatasourceManager.getInstance();
        // Renaming first means putTableData then replaces the moved entry instead of leaving the
        // old name behind alongside the new one.
        if (!ComparatorUtils.equals(oldName, name)) {
            manager.renameTableData(oldName, name);
        }
        manager.putTableData(name, dbTableData);
        FRContext.getCurrentEnv().writeResource(manager);
    }

    @Override
    public String getCMD() {
        return "updata_server_link";
    }
}
