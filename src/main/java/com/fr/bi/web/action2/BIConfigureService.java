/*
 * Serves the configuration page's requests for op fr_bi_configure: process loads the platform
 * data, turns off response caching and hands the request to WebActionsDispatcher with one fixed
 * table of session-less commands. The table covers business packages, tables, data links, Excel
 * files, relations, login info and the commands of the cube.task package. No login or privilege
 * check happens in this class, so whatever guards a command lives in that command.
 */
package com.fr.bi.web.action2;

import com.fr.bi.web.cube.task.CheckCubeStatusAction;
import com.fr.bi.web.cube.task.CubeGenerateStatusAction;
import com.fr.bi.web.cube.task.GetCubeTasksAction;
import com.fr.bi.web.cube.task.GetSingleTableUpdateAction;
import com.fr.bi.web.cube.task.ModifyCubeUpdateTimeAction;
import com.fr.bi.web.cube.task.RemoveCubeTaskAction;
import com.fr.bi.web.cube.task.SetCubePathAction;
import com.fr.bi.web.cube.task.SetSingleTableUpdateAction;
import com.fr.fs.FSContext;
import com.fr.stable.fun.Service;
import com.fr.web.core.ActionNoSessionCMD;
import com.fr.web.core.WebActionsDispatcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 配置界面的Service（op为fr_bi_configure）。每个命令都是AbstractCMDAction，自己先做与BIActionService相同的权限检查。
 */
public class BIConfigureService implements Service {

    /**
     * One instance per command, made once and shared by every request and thread, so an action
     * here must keep no per-request state in fields; a command left out of this array cannot be
     * reached under fr_bi_configure.
     */
    private static ActionNoSessionCMD[] actions = new ActionNoSessionCMD[]{
            new AddEtlTableAction(), new AddPackageAction(), new RemovePackageAction(), new SearchTablesAction(), new AddServerLinkAction(), new BriefTablesOfPackageAction(), new DeleteDataLinkAction(),
            new DeleteExcelFileAction(), new DeleteServerLinkAction(), new EmbConnectionTranslaterAction(),
            new GetAllBusinessPackagesAction(), new GetBusinessPackageGroupAction(), new GetCubeLogAction(), new GetCubePathAction(),
            new GetDataLinkAction(), new GetEtlTableAction(), new GetExcelDataValueAction(), new GetFieldsInTableAction(),
            new GetLoginInfoAction(), new SetLoginInfoAction(), new RemoveRelationAction(), new GetNewTableFieldsAction(), new GetPreviewTableConfAction(), new GetServerLinkAction(),
            new GetTableStringFieldAction(), new ImportDbTableConnectionAction(), new ImportExcelFileAction(),
            new InitConfigurePaneAction(), new MiningTableListAction(), new PackageAuthorityAction(), new RelationFieldsAction(),
            new RemoveEtlTableAction(), new RemoveExcelFileAction(), new RemoveTableFromBusinessPackageAction(),
            new SaveExcelViewAction(), new SavePackageAuthorityAction(), new TablePreviewAction(), new TestDataLinkAction(),
            new UpdateDataLinkAction(), new UpdatePackageGroupAction(), new UpdateServerLinkAction(), new UpdateTablesInPackageAction(),
            new CheckCubeStatusAction(), new CubeGenerateStatusAction(), new GetSingleTableUpdateAction(),
            new ModifyCubeUpdateTimeAction(), new RemoveCubeTaskAction(), new SetCubePathAction(), new SetSingleTableUpdateAction(),
            new GetCubeTasksAction()
    };

    /**
     * Matched against the op request parameter to route requests to this service.
     */
    public String actionOP() {
        return "fr_bi_configure";
    }

    public void process(HttpServletRequest req, HttpServletResponse res, String op, String sessionID) throws Exception {
        FSContext.initData();
        res.setHeader("Pragma", "No-cache");
        res.setHeader("Cache-Control", "no-cache, no-store");
        res.setDateHeader("Expires", -10);
        // Session-less dispatch: no sessionID is passed on, unlike fr_bi_dezi.
        WebActionsDispatcher.dealForActionNoSessionIDCMD(req, res, actions);
    }
}
