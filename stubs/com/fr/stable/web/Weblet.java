// Stand-in for the host platform: a web entry that makes the report session and writes its page.
package com.fr.stable.web;

import com.fr.web.core.SessionIDInfor;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Weblet {

    void dealWeblet(HttpServletRequest req, HttpServletResponse res) throws Exception;

    /**
     * Builds the session that SessionDealWith.generateSessionID registers; parameterMap holds the
     * request's page parameters.
     */
    SessionIDInfor createSessionIDInfor(HttpServletRequest req, String remoteAddress, Map parameterMap) throws Exception;
}
