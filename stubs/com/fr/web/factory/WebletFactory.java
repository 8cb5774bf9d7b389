// Stand-in for the host platform: makes the weblet of a form template shipped with the host.
package com.fr.web.factory;

import com.fr.stable.web.Weblet;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.utils.WebUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebletFactory {

    private WebletFactory() {
    }

    /**
     * The host's form templates are not here: the weblet writes a page naming the template.
     */
    public static Weblet createEmbeddedWeblet(final String path) {
        return new Weblet() {
            public void dealWeblet(HttpServletRequest req, HttpServletResponse res) throws Exception {
                WebUtils.printAsString(res, "<html><body>The form " + path + " is not available.</body></html>");
            }

            public SessionIDInfor createSessionIDInfor(HttpServletRequest req, String remoteAddress, Map parameterMap) {
                return null;
            }
        };
    }
}
