// Stand-in for the host platform: writes an error message as the response.
package com.fr.web.core;

import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ErrorHandlerHelper {

    private static final ErrorHandlerHelper HANDLER = new ErrorHandlerHelper();

    private ErrorHandlerHelper() {
    }

    public static ErrorHandlerHelper getErrorHandler() {
        return HANDLER;
    }

    public void error(HttpServletRequest req, HttpServletResponse res, String message) throws Exception {
        WebUtils.printAsString(res, message);
    }
}
