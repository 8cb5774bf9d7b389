// Stand-in for the host platform: server settings (the servlet's path).
package com.fr.base;

import com.fr.web.core.HostServer;

public class ConfigManager {

    private static final ConfigManager INSTANCE = new ConfigManager();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    /** The servlet name the host answers under, without the leading '/'. */
    public String getServletMapping() {
        return HostServer.SERVLET_URL.substring(1);
    }
}
