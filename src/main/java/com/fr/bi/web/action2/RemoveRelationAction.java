/*
 * Asks the connection manager to clear the relations tied to one field, then answers "ok".
 */
package com.fr.bi.web.action2;

import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 去掉含有某字段的所有设置中的关联
 */
public class RemoveRelationAction extends AbstractCMDAction {
    @Override
    public String getCMD() {
        return "remove_relation_by_field";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // The field is named by five raw request strings (connection, schema, md5_table_name as
        // given, dbLink, field name); this action writes no env resource itself, unlike
        // set_login_info.
        BIConnectionManager.getInstance().settingUseClearRelationByForeignField(
                WebUtils.getHTTPRequestParameter(req, "connection_name"),
                WebUtils.getHTTPRequestParameter(req, "schema_name"),
                WebUtils.getHTTPRequestParameter(req, "md5_table_name"),
                WebUtils.getHTTPRequestParameter(req, "dbLink"),
                WebUtils.getHTTPRequestParameter(req, "field_name"));
        WebUtils.printAsString(res, "ok");
    }
}
