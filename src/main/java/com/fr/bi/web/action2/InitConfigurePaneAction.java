/*
 * Handles "init_configure_pane" by writing out the configuration page template to the response,
 * with an empty map of template variables.
 */
package com.fr.bi.web.action2;

import com.fr.web.utils.WebUtils;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InitConfigurePaneAction extends AbstractCMDAction {
    @Override
    public String getCMD() {
        return "init_configure_pane";
    }

    @Override
    protected void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception {
        WebUtils.writeOutTemplate("/com/fr/bi/web/html/bi_conf.html", res, new HashMap());
    }
}
