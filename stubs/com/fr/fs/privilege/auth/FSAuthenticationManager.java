// Stand-in for the host platform: puts the login in, and reads it from, the HTTP session.
package com.fr.fs.privilege.auth;

import com.fr.fs.base.entity.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class FSAuthenticationManager {

    private static final String KEY = "fs_authentication";

    private FSAuthenticationManager() {
    }

    /**
     * The login of the request's session, null if none.
     */
    public static FSAuthentication exAuth4FineServer(HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        return session == null ? null : (FSAuthentication) session.getAttribute(KEY);
    }

    public static void login(HttpServletRequest req, User user) {
        req.getSession(true).setAttribute(KEY, new FSAuthentication(user));
    }

    public static void logout(HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.removeAttribute(KEY);
        }
    }
}
