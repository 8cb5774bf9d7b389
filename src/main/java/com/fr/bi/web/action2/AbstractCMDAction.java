/*
 * Base for configuration commands that runs privilege checks before the subclass's handler. It
 * authenticates the request and, when that fails, processes cookies and authenticates again. The
 * keeper's vote decides the outcome: a permitted vote or a root user reaches
 * actionCMDPrivilegePassed. Otherwise the vote's own action answers the request.
 */
package com.fr.bi.web.action2;

import com.fr.fs.base.FSManager;
import com.fr.fs.privilege.auth.FSAuthentication;
import com.fr.fs.privilege.auth.FSAuthenticationManager;
import com.fr.fs.web.service.AbstractFSAuthService;
import com.fr.privilege.base.PrivilegeVote;
import com.fr.web.core.ActionNoSessionCMD;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 配置界面的命令：先检查权限，通过后才执行
 */
public abstract class AbstractCMDAction extends ActionNoSessionCMD {

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {
        FSAuthentication authentication = FSAuthenticationManager.exAuth4FineServer(req);
        if (authentication == null) {
            // After dealCookie the request is authenticated once more, and the result may still be
            // null.
            AbstractFSAuthService.dealCookie(req, res);
            authentication = FSAuthenticationManager.exAuth4FineServer(req);
        }
        PrivilegeVote vote = FSManager.getFSKeeper().access(authentication);
        // A root user passes even when the vote refuses.
        if (vote.isPermitted() || (authentication != null && authentication.isRoot())) {
            actionCMDPrivilegePassed(req, res);
        } else {
            // The subclass handler is not run, and the refused vote handles the response.
            vote.action(req, res);
        }
    }

    /**
     * Runs only after the privilege check above has passed.
     */
    protected abstract void actionCMDPrivilegePassed(HttpServletRequest req, HttpServletResponse res) throws Exception;
}
