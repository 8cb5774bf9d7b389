// Stand-in for the host platform: fills the host's ${servletURL} into text.
package com.fr.base;

import com.fr.web.core.HostServer;

public class TemplateUtils {

    public static String render(String template) throws Exception {
        return template.replace("${servletURL}", HostServer.SERVLET_URL);
    }
}
