// Stand-in for the host platform: shows a form template's weblet.
package com.fr.web.core.reserve;

import com.fr.stable.web.Weblet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FormletDealWith {

    private FormletDealWith() {
    }

    public static void dealWithFormlet(HttpServletRequest req, HttpServletResponse res, Weblet weblet) throws Exception {
        weblet.dealWeblet(req, res);
    }
}
