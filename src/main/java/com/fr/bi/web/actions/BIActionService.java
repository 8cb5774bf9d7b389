/*
 * Serves requests whose op is fr_bi. process prepares the context, disables caching, checks
 * privilege and hands the request to the matching entry of a fixed list of action commands. A root
 * authentication overrides a denied privilege vote. Otherwise the vote's own action answers the
 * request and no command runs.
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

public class BIActionService implements Service {

	/**
	 * The commands that WebActionsDispatcher.dealForActionCMD chooses from for the request's op.
	 */
	private static ActionCMD[] actionCMDs = {
        new BiReportAction(),
        new BiContentAction(),
		new WidgetSettingAction(),
        new RenameWidgetAction(),
        new RemoveBiBookAction(),
        new ExportWidgetAction(),
        new MobileWidgetSettingAction(),
	};

	public String actionOP() {
		return "fr_bi";
	}

	public void process(HttpServletRequest req, HttpServletResponse res, String sessionIDInfo, String op) throws Exception {
        FSContext.initData();
        res.setHeader("Pragma","No-cache");
        res.setHeader("Cache-Control","no-cache, no-store");
        // An Expires date in the past, together with the two headers above, keeps clients from
        // reusing the response.
        res.setDateHeader("Expires", -10);
        PrivilegeVote vote = resolvePrivilegeVote(req, res);
        FSAuthentication authentication = FSAuthenticationManager.exAuth4FineServer(req);
        if (!vote.isPermitted() && (authentication == null || !authentication.isRoot())) {
            //没权限就返回
            vote.action(req, res);
            return;
        }
        WebActionsDispatcher.dealForActionCMD(req, res, op, actionCMDs);
	}
    
    
    private PrivilegeVote resolvePrivilegeVote(HttpServletRequest req, HttpServletResponse res) throws Exception {
    	// When the request carries no authentication, cookies are handled and authentication is
    	// tried once more. The result, which may still be null, is passed to the keeper's access
    	// check.
    	FSAuthentication authentication = FSAuthenticationManager.exAuth4FineServer(req);
    	if (authentication == null) {
    		AbstractFSAuthService.dealCookie(req, res);
    		authentication = FSAuthenticationManager.exAuth4FineServer(req);
    	} 
    	return FSManager.getFSKeeper().access(authentication);
    }
}
