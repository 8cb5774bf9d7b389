// Stand-in for the host platform: runs the command whose getCMD() is the request's cmd (case-insensitive).
package com.fr.web.core;

import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebActionsDispatcher {

    private WebActionsDispatcher() {
    }

    public static void dealForActionCMD(HttpServletRequest req, HttpServletResponse res, String sessionID, ActionCMD[] actions) throws Exception {
        ActionCMD action = find(req, actions);
        if (action == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "cmd " + WebUtils.getHTTPRequestParameter(req, "cmd"));
            return;
        }
        action.actionCMD(req, res, sessionID);
    }

    public static void dealForActionNoSessionIDCMD(HttpServletRequest req, HttpServletResponse res, ActionNoSessionCMD[] cmds) throws Exception {
        ActionCMD action = find(req, cmds);
        if (action == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "cmd " + WebUtils.getHTTPRequestParameter(req, "cmd"));
            return;
        }
        ((ActionNoSessionCMD) action).actionCMD(req, res);
    }

    private static ActionCMD find(HttpServletRequest req, ActionCMD[] actions) {
        String cmd = WebUtils.getHTTPRequestParameter(req, "cmd");
        for (int i = 0; cmd != null && i < actions.length; i++) {
            if (cmd.equalsIgnoreCase(actions[i].getCMD())) {
                return actions[i];
            }
        }
        return null;
    }
}
