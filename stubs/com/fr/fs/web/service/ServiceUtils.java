// Stand-in for the host platform: the id of the user logged in on the request's session.
package com.fr.fs.web.service;

import com.fr.fs.privilege.auth.FSAuthentication;
import com.fr.fs.privilege.auth.FSAuthenticationManager;

import javax.servlet.http.HttpServletRequest;

public class ServiceUtils {

    private ServiceUtils() {
    }

    /**
     * -1 when nobody is logged in.
     */
    public static long getCurrentUserID(HttpServletRequest req) {
        FSAuthentication authentication = FSAuthenticationManager.exAuth4FineServer(req);
        return authentication == null ? -1L : authentication.getUserInfo().getId();
    }
}
