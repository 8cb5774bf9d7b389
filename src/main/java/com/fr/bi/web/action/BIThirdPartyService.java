/*
 * Serves the fr_bi_third op. Every request must carry fsusername and fspassword, and these are
 * checked against the username/password authentication provider before anything else runs. On
 * success the user is logged in through UserControl, and the cmd parameter is handed with the
 * shared actions table to WebActionsDispatcher. On failure only the text ERROR_LOGIN is written
 * and no command runs. Credentials are checked on each request, so the session commands need them
 * too.
 */
package com.fr.bi.web.action;

import com.fr.fs.base.entity.User;
import com.fr.fs.control.UserControl;
import com.fr.fs.privilege.auth.UserNamePassWordFSAuthenticationProvider;
import com.fr.privilege.authentication.UsernamePasswordAuthentication;
import com.fr.stable.fun.Service;
import com.fr.web.core.ActionCMD;
import com.fr.web.core.WebActionsDispatcher;
import com.fr.web.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BIThirdPartyService implements Service {
    /**
     * Shared by all instances and filled once by the static block; a new command is reachable only
     * if its handler is added there.
     */
    private static ActionCMD[] actions;
    public static final String ERROR_LOGIN = "ERROR_LOGIN";
    public static final String ERROR_SESSION = "ERROR_CREATE_SESSION";
    public static final String ERROR_SESSION_TIME_OUT = "ERROR_SESSION_TIMEOUT";

    public BIThirdPartyService() {
    }

    public String actionOP() {
        return "fr_bi_third";
    }

    @Override
    public void process(HttpServletRequest req, HttpServletResponse res, String op, String cmd) throws Exception {
        String username = WebUtils.getHTTPRequestParameter(req, "fsusername");
        String password = WebUtils.getHTTPRequestParameter(req, "fspassword");
        if (this.authenticateAndLogin(req, res, username, password)) {
            WebActionsDispatcher.dealForActionCMD(req, res, cmd, actions);
        } else {
            WebUtils.printAsString(res, "ERROR_LOGIN");
        }

    }

    /**
     * Returns true only when the provider accepts the pair; only then is the User looked up by
     * name and logged in by id, and a rejected pair makes no login call.
     */
    private boolean authenticateAndLogin(HttpServletRequest req, HttpServletResponse res, String username, String password) throws Exception {
        User user = null;
        boolean success = false;
        UserNamePassWordFSAuthenticationProvider provider = UserNamePassWordFSAuthenticationProvider.getInstance();
        if (provider.authenticate(new UsernamePasswordAuthentication(username, password))) {
            success = true;
            user = UserControl.getInstance().getByUserName(username);
            UserControl.getInstance().login(user.getId());
        }
        return success;
    }

    static {
        actions = new ActionCMD[]{new CreateSessionAction(), new TestConnectionAction(), new CloseSessionAction(), new UpdateSessionAction(), new GetAllPackageAction(), new GetAllTargetsAction(), new GetAllDimensionsAction(), new GetAllFieldsAction(), new LoadDataAction()};
    }
}
