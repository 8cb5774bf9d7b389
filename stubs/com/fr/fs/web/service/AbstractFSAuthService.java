// Stand-in for the host platform: the remember-me cookie login; this platform sets no such cookie, so there is none to read.
package com.fr.fs.web.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractFSAuthService {

    public static void dealCookie(HttpServletRequest req, HttpServletResponse res) {
    }
}
