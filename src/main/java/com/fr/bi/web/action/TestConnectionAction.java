/*
 * Handles test_connection by writing the text true; it reads no parameters and does not look at
 * the session.
 */
package com.fr.bi.web.action;

import com.fr.web.core.ActionCMD;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestConnectionAction implements ActionCMD {
    public TestConnectionAction() {
    }

    public String getCMD() {
        return "test_connection";
    }

    public void actionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        WebUtils.printAsString(res, "true");
    }
}
