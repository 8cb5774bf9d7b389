// Stand-in for the host platform: a service that answers the requests whose op is its actionOP().
package com.fr.stable.fun;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Service {

    String actionOP();

    /**
     * The host calls it with the request's op and sessionID parameters.
     */
    void process(HttpServletRequest req, HttpServletResponse res, String op, String sessionID) throws Exception;
}
