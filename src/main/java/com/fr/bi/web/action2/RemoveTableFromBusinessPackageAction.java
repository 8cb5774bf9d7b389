/*
 * Handles remove_table_from_business_package. It removes one table, identified by connection,
 * schema and md5 table name, from a named business package, queues a single-table cube task for
 * that table key, and then persists the package manager. A write failure is logged as a warning
 * and rethrown to the caller.
 */
package com.fr.bi.web.action2;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.cube.engine.SingleCubeManager;
import com.fr.bi.cube.engine.SingleTableTask;
import com.fr.bi.data.BITableKey;
import com.fr.web.utils.WebUtils;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 把表从业务包中删除
 */
public class RemoveTableFromBusinessPackageAction extends AbstractCMDAction {
    @Override
    public String getCMD() {
        return "remove_table_from_business_package";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String connection_name = WebUtils.getHTTPRequestParameter(request, "connection_name");
        String table_name = WebUtils.getHTTPRequestParameter(request, "md5_table_name");
        String package_name = WebUtils.getHTTPRequestParameter(request, "package_name");
        String schema = WebUtils.getHTTPRequestParameter(request, "schema_name");
        BIInterfaceAdapter.getBIBusiPackManager().removeTableFromBusiPackByTableName(package_name, connection_name, table_name, schema);
        // The task is queued after the removal and before the write, with a null final key part,
        // so it stays queued even if persisting fails below.
        SingleCubeManager.getInstance().addTask(new SingleTableTask(new BITableKey(connection_name, schema, table_name, package_name, null)));
        try {
            FRContext.getCurrentEnv().writeResource(BIInterfaceAdapter.getBIBusiPackManager());
        } catch (Exception e) {
            FRContext.getLogger().log(Level.WARNING, e.getMessage(), e);
            throw e;
        }
    }
}
