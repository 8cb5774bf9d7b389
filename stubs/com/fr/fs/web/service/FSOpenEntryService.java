// Stand-in for the host platform: the portal service; checks the login and renders the portal page.
package com.fr.fs.web.service;

import com.fr.fs.base.FSManager;
import com.fr.fs.base.entity.User;
import com.fr.fs.privilege.auth.FSAuthentication;
import com.fr.fs.privilege.auth.FSAuthenticationManager;
import com.fr.privilege.base.PrivilegeVote;
import com.fr.stable.fun.Service;
import com.fr.web.utils.WebUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class FSOpenEntryService implements Service {

    public FSOpenEntryService() {
    }

    /**
     * Hands on to the three-argument form with the op.
     */
    public void process(HttpServletRequest req, HttpServletResponse res, String op, String sessionID) throws Exception {
        process(req, res, op);
    }

    public void process(HttpServletRequest req, HttpServletResponse res, String openEntry) throws Exception {
        PrivilegeVote vote = getFSVote(req, res);
        if (vote.isPermitted()) {
            init(req, res, openEntry);
        } else {
            vote.action(req, res);
        }
    }

    protected PrivilegeVote getFSVote(HttpServletRequest req, HttpServletResponse res) throws Exception {
        FSAuthentication authentication = FSAuthenticationManager.exAuth4FineServer(req);
        if (authentication == null) {
            AbstractFSAuthService.dealCookie(req, res);
            authentication = FSAuthenticationManager.exAuth4FineServer(req);
        }
        return FSManager.getFSKeeper().access(authentication);
    }

    /**
     * Renders the template searchTemplatePath names with getFSParaMap for the logged-in user.
     */
    protected void init(HttpServletRequest req, HttpServletResponse res, String openEntry) throws Exception {
        User user = FSAuthenticationManager.exAuth4FineServer(req).getUserInfo();
        WebUtils.writeOutTemplate(searchTemplatePath(req), res, getFSParaMap(req, user.getUsername(), user.getId()));
    }

    protected abstract String searchTemplatePath(HttpServletRequest req);

    protected abstract Map getFSParaMap(HttpServletRequest req, String userName, long currentUserID) throws Exception;
}
