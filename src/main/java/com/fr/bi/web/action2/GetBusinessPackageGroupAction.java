/*
 * Answers the get_business_package_group command by writing, as JSON, the business package
 * manager's view of its packages together with their groups; it reads no request parameters.
 */
package com.fr.bi.web.action2;

import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 获取业务包及其分组
 */
public class GetBusinessPackageGroupAction extends AbstractCMDAction {

    @Override
    public String getCMD() {
        return "get_business_package_group";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest request, HttpServletResponse response) throws Exception {
        WebUtils.printAsJSON(response, BIInterfaceAdapter.getBIBusiPackManager().asJsonWithPackageGroup());
    }
}
