/*
 * Serves the fbi entry page and routes its commands. process first requires BI support on the
 * platform, initializes the FS context and asks the inherited vote whether the request is
 * permitted. Permitted requests with a cmd parameter go through the dispatcher to the shared
 * commands table, and those without one go to init, whose page parameters come from getFSParaMap.
 * Refused requests with an authentication error may only run a few commands from the same table;
 * the vote answers every other refusal itself.
 */
package com.fr.bi.web.actions2;

import com.fr.bi.web.fs.BIFSHelper;
import com.fr.bi.web.fs.FBIConfig;
import com.fr.fs.FSConfig;
import com.fr.fs.FSContext;
import com.fr.fs.FSRegisterForBI;
import com.fr.fs.control.ModuleControl;
import com.fr.fs.control.dao.tabledata.TableDataUserDAO;
import com.fr.fs.privilege.base.FSPrivilegeVote;
import com.fr.fs.web.service.FSOpenEntryService;
import com.fr.general.ComparatorUtils;
import com.fr.general.RegistEditionException;
import com.fr.general.VT4FR;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.privilege.base.PrivilegeVote;
import com.fr.stable.StableUtils;
import com.fr.web.Browser;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.core.WebActionsDispatcher;
import com.fr.web.utils.WebUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 操作入口Service
 */
public class FBIOpenEntryService extends FSOpenEntryService {
    /**
     * Public, static and shared by all instances. getFSParaMap reads its hasLic key, so it has to
     * be assigned before a page is built.
     */
    public static JSONObject VTJSONObject;
    /**
     * One instance of each command, shared across requests. Both process and the dispatcher pick a
     * command by the name its getCMD returns.
     */
    private static ActionNoSessionCMD[] commands = new ActionNoSessionCMD[]{
			new ScreenCaptureAction(), new LogoutAction(), new LoginAction(), new SignInAction(),
					new QrCodeAction(),new GetConfigSettingAction(), new GetBIReportAction(),new GetNodeImageIdAction(), new SetNodeImageAction(),
                    new RemoveFolderAction(), new AddNodeAction(), new RemoveLabelAction(), new GetRootNodesAction(), new GetUsersToBeSharedAction(),
                    new ShareReportsToUserAction(), new GetMyReportsAction(), new GetResourceAction(), new DownloadMapDataAction(), new RenameReportAction()};

    public FBIOpenEntryService() {
    }

    public String actionOP() {
        return "fbi";
    }

    /**
     * Every branch, mobile, debug or neither, returns the same template path.
     */
    protected String searchTemplatePath(HttpServletRequest req) {
        if (Browser.resolve(req).isMobile()) {
            return "/com/fr/bi/web/html/fbi.html";
        }
        if (ComparatorUtils.equals("true", WebUtils.getHTTPRequestParameter(req, "debug"))) {
            return "/com/fr/bi/web/html/fbi.html";
        } else {
            return "/com/fr/bi/web/html/fbi.html";
        }
    }

    protected Map getFSParaMap(HttpServletRequest req, String userName, long currentUserID) throws Exception {
        JSONArray rootNodes = BIFSHelper.createRootNodesInfor(currentUserID);
        JSONArray reports = new JSONArray();
        // The bound is length - 1, so the last root node is never scanned. Only nodes that carry a
        // ChildNodes array add templates to reports.
        for (int i = 0; i < rootNodes.length() - 1; i++) {
            JSONObject no = rootNodes.getJSONObject(i);
            if(no.has("ChildNodes")){
                BIFSHelper.findAllTemplates(no.getJSONArray("ChildNodes"), reports);
            }
        }
        Map para = new HashMap();

        para.put("company", FBIConfig.getInstance().getLoginTitle4FS());

		para.put("dark", FBIConfig.getInstance().isDark());
        para.put("backgroundColor", FBIConfig.getInstance().getBackgroundColor());
        para.put("logoImageID", FBIConfig.getInstance().getTitleImageID4FS());
        para.put("backgroundImageID", FBIConfig.getInstance().getBgImageID4FS());
        para.put("homePageUrl", FSConfig.getInstance().getHomePageURL());
        // Reported as the string 'true' when StableUtils.getBytes() is non-null. Several flags
        // here are turned into strings with +"", while others are put as raw values.
        para.put("isRegiste", (!ComparatorUtils.equals(StableUtils.getBytes(), null))+"");
        para.put("hasRegistePrivilege", ModuleControl.getInstance().hasRegisterInfoModulePrivilege(currentUserID)+"");
        para.put("isTableDataUser", ((Object) FSConfig.getInstance().getControl().getUserDAO() instanceof TableDataUserDAO)+"");
		para.put("authenticateType", FSConfig.getInstance().getAuthenticateType());
		para.put("isGradeAuthority", FSConfig.getInstance().isGradeAuthority());
		para.put("isEditReportAuthority", FSConfig.getInstance().isEditReportAuthority());
        para.put("ismobilebinddev", FSConfig.getInstance().isMobiledevbind());

        // Both arrays are stored as JSON text, not as JSON objects.
        para.put("nodes", rootNodes.toString());
        para.put("reports", reports.toString());
        para.put("modules", BIFSHelper.createModulesInfor(currentUserID, userName));
        para.put("isLicExist", VTJSONObject.get("hasLic")+"");
        return para;
    }

    public void process(HttpServletRequest req, HttpServletResponse res, String openEntry) throws Exception {
        if(!FSRegisterForBI.isSupportFS()){
            throw new RegistEditionException(VT4FR.FS_BI);
        }
        FSContext.initData();
        PrivilegeVote vote = this.getFSVote(req, res);
        if (!vote.isPermitted()) {
            // On FS_AUTH_ERROR the session is created if absent and its originalURL is cleared
            // before any command runs.
            if (vote == FSPrivilegeVote.FS_AUTH_ERROR) {
                HttpSession session = req.getSession(true);
                session.setAttribute("originalURL", null);
                String cmd = WebUtils.getHTTPRequestParameter(req, "cmd");
                // Only login, get_config_setting and get_resource may run without authentication;
                // any other cmd, or none at all, falls through to the command named signin.
                boolean canLogin = cmd != null && (ComparatorUtils.equals(cmd, "login") || ComparatorUtils.equals(cmd, "get_config_setting") || ComparatorUtils.equals(cmd, "get_resource"));
                if (canLogin) {
                    // The loop does not stop at a match, so every command whose name equals cmd,
                    // ignoring case, runs.
                    for (int i = 0; i < commands.length; i++) {
                        ActionNoSessionCMD command = commands[i];
                        if (command.getCMD().equalsIgnoreCase(cmd)) {
                            command.actionCMD(req, res);
                        }
                    }
                } else {
                    for (int i = 0; i < commands.length; i++) {
                        ActionNoSessionCMD command = commands[i];
                        if (command.getCMD().equalsIgnoreCase("signin")) {
                            command.actionCMD(req, res);
                        }
                    }
                }
            } else {
                // The vote itself answers the other kinds of refusal.
                vote.action(req, res);
            }
        } else {
            if (WebUtils.getHTTPRequestParameter(req, "cmd") != null) {
                WebActionsDispatcher.dealForActionNoSessionIDCMD(req, res, commands);
            } else {
                this.init(req, res, openEntry);
            }
        }

    }


}
