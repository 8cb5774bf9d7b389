/*
 * Answers "get_package_authority" with the final version of the business package named by
 * "packageName", serialized together with its authority data. An unknown name gives an empty JSON
 * object instead of an error.
 */
package com.fr.bi.web.action2;

import com.fr.bi.aconfig.BIBusiPack;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.json.JSONObject;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 获取数据包的授权信息
 *
 */
public class PackageAuthorityAction extends AbstractCMDAction {
    @Override
    public String getCMD() {
        return "get_package_authority";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String packageName = WebUtils.getHTTPRequestParameter(req, "packageName");
		BIBusiPack pack = BIInterfaceAdapter.getBIBusiPackManager().getFinalVersionOfPackByName(packageName);
        WebUtils.printAsJSON(res, pack == null ? new JSONObject() : pack.asJsonWithAuthority());
    }
}
