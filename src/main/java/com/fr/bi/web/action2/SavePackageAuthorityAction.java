/*
 * Saves the authority settings sent as authorityJsonString onto the final version of the business
 * package named by packageName, then writes the package manager back as a resource.
 */
package com.fr.bi.web.action2;

import com.fr.base.FRContext;
import com.fr.bi.aconfig.BIBusiPack;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SavePackageAuthorityAction extends AbstractCMDAction{

    @Override
    public String getCMD() {
        return "save_package_authority";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res)throws Exception {

        String packageName = WebUtils.getHTTPRequestParameter(req,"packageName");
        String authorityJsonString = WebUtils.getHTTPRequestParameter(req,"authorityJsonString");
        BIBusiPack pack = BIInterfaceAdapter.getBIBusiPackManager().getFinalVersionOfPackByName(packageName);
        // An unknown package name changes nothing, and in either case no response body is written.
        if(pack!=null){
            pack.saveAuthorityByJson(authorityJsonString);
            FRContext.getCurrentEnv().writeResource(BIInterfaceAdapter.getBIBusiPackManager());
        }
    }

}
