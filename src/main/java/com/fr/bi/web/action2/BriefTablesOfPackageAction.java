/*
 * Answers "get_brief_tables_of_one_package" by looking up the final version of the named business
 * package and printing it as JSON, either with its table names or with its table relations.
 */
package com.fr.bi.web.action2;

import com.fr.bi.aconfig.BIBusiPack;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.json.JSONObject;
import com.fr.stable.StringUtils;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BriefTablesOfPackageAction extends AbstractCMDAction{

    @Override
    public String getCMD() {
        return "get_brief_tables_of_one_package";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String packageName =  WebUtils.getHTTPRequestParameter(req,"package_name");
        String isCardShow =  WebUtils.getHTTPRequestParameter(req,"is_card_show");
        BIBusiPack pac = BIInterfaceAdapter.getBIBusiPackManager().getFinalVersionOfPackByName(packageName);
        // An unknown package gives an empty JSON object rather than an error.
        if(pac == null){
            WebUtils.printAsJSON(res, new JSONObject());
        } else {
            // Only absence matters here: any non-empty is_card_show value, even "false", selects
            // the relations view, while a missing or empty one gives table names.
            if (StringUtils.isEmpty(isCardShow)) {
                WebUtils.printAsJSON(res, pac.asJsonWithTableNames());
            } else {
                WebUtils.printAsJSON(res, pac.asJsonWithTableRelations());
            }
        }
    }
}
