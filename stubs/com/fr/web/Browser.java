// Stand-in for the host platform: the client's browser, read off the User-Agent header.
package com.fr.web;

import javax.servlet.http.HttpServletRequest;

public class Browser {

    private final String agent;

    private Browser(String agent) {
        this.agent = agent == null ? "" : agent;
    }

    public static Browser resolve(HttpServletRequest req) {
        return new Browser(req.getHeader("User-Agent"));
    }

    public boolean isMobile() {
        return agent.contains("Mobile") || agent.contains("Android") || agent.contains("iPad");
    }

    /**
     * Internet Explorer lays out frozen tables with heavy cells.
     */
    public boolean shouldConsiderHeavyTD() {
        return agent.contains("MSIE") || agent.contains("Trident");
    }
}
