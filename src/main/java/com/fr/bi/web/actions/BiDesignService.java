/*
 * Handles the fr_bi_design op: it turns off caching, checks the caller's privilege, then passes
 * the request to the registered action that matches cmd. Access is granted if the privilege vote
 * permits it or the authenticated user is root. Otherwise the vote itself produces the response.
 */
package com.fr.bi.web.actions;

import com.fr.fs.FSContext;
import com.fr.fs.base.FSManager;
import com.fr.fs.privilege.auth.FSAuthentication;
import com.fr.fs.privilege.auth.FSAuthenticationManager;
import com.fr.fs.web.service.AbstractFSAuthService;
import com.fr.privilege.base.PrivilegeVote;
import com.fr.stable.fun.Service;
import com.fr.web.core.ActionCMD;
import com.fr.web.core.WebActionsDispatcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 报表块ServerCenter的总揽大师
 */
public class BiDesignService implements Service {

    /**
     * One shared set of instances serves every request, and the dispatcher is given only these to
     * match cmd against.
     */
    private static ActionCMD[] actions = new ActionCMD[]{new AddBiReportAction(), new DeleteBiReportAction(), new BiDesignCommandAction(), new RegisterIdLinkAction(), new NewUrlAction(), new StylePreviewAction()};

    /**
     * Action操作符名称.
     */
    public String actionOP() {
        return "fr_bi_design";
    }

    /**
     * 服务器处理.
     *
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @param op  Action op
     * @param cmd Action cmd
     */
    public void process(HttpServletRequest req, HttpServletResponse res, String op, String cmd) throws Exception {
        FSContext.initData();
        res.setHeader("Pragma", "No-cache");
        res.setHeader("Cache-Control", "no-cache, no-store");
        // A negative expiry date lies in the past, so the response counts as already expired.
        res.setDateHeader("Expires", -10);
        PrivilegeVote vote = obtainPrivilegeVote(req, res);
        FSAuthentication fsAuth = FSAuthenticationManager.exAuth4FineServer(req);
        if (vote.isPermitted() || (fsAuth != null && fsAuth.isRoot())) {
            WebActionsDispatcher.dealForActionCMD(req, res, cmd, actions);
        } else {
            vote.action(req, res);
        }
    }

    /**
     * When no authentication is found, the cookie is handled and the lookup runs once more. The
     * vote is then taken on whatever that second lookup returns, which may be null.
     */
    private PrivilegeVote obtainPrivilegeVote(HttpServletRequest req, HttpServletResponse res) throws Exception {
        FSAuthentication fsAuth = FSAuthenticationManager.exAuth4FineServer(req);
        if (fsAuth == null) {
            AbstractFSAuthService.dealCookie(req, res);
            fsAuth = FSAuthenticationManager.exAuth4FineServer(req);
        }
        return FSManager.getFSKeeper().access(fsAuth);
    }
}
