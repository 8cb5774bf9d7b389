/*
 * Serves the analysis design and data mining requests for op fr_bi_dezi. process turns off
 * caching, works out who is calling, asks the platform keeper for a privilege vote and only then
 * dispatches to the session-bound commands in its table. A refused caller gets the vote's own
 * answer instead. The table mixes the design commands of this package with the commands of the
 * mining package.
 */
package com.fr.bi.web.action3;

import com.fr.bi.web.action.mining.BeginMiningAction;
import com.fr.bi.web.action.mining.GetPredictionRowsAction;
import com.fr.bi.web.action.mining.InitMiningPaneAction;
import com.fr.bi.web.action.mining.PredictTargetAction;
import com.fr.bi.web.action.mining.PreviewMiningAction;
import com.fr.bi.web.action.mining.RemoveMiningAction;
import com.fr.bi.web.action.mining.RemovePredictionRowAction;
import com.fr.bi.web.action.mining.SaveMiningAction;
import com.fr.bi.web.action.mining.SetMiningStateAction;
import com.fr.bi.web.action.mining.ToggleMiningStateAction;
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
 * 分析设计界面与数据挖掘的Service（op为fr_bi_dezi），权限检查同BIActionService
 */
public class BIDeziService implements Service {

    /**
     * Shared single instances, one per command, used by all requests at once; these are ActionCMD,
     * so each gets the request's sessionID from the dispatcher.
     */
    private static ActionCMD[] actions = new ActionCMD[]{
            new InitDeziPaneAction(),
            new AccessableGroupPackagesAction(), new AccessableSearchAction(), new AccessableValuesAction(), new AccessibleFieldsAction(),
            new AccessiblePackagesAction(), new CategorizedMapsAction(), new CheckDetailTablesAction(), new ClearControlAction(),
            new CreateListNameAction(), new DataStructureAction(), new DetailRowsPagesAction(), new DimensionFieldValueAction(),
            new ExpressionValidationAction(), new FieldValuesAction(), new FieldsOfTableAction(), new FilterDataStructureAction(),
            new FullPathAction(), new FullPathByTargetsAction(), new GroupNameSortAction(), new HtmlFromExcelAction(),
            new JudgeAdminAction(), new KzCheckAction(), new LoadFieldIndexAction(), new MaxMinValueAction(), new MyBiSavedAction(),
            new MyBiSharedAction(), new MyReportListAction(), new MyTemplatesAction(), new PinyinAction(), new PreviewTableDataAction(),
            new RelationPathAction(), new RelativeDimensionAction(), new RemoveControlAction(), new ReportModifiedTimeAction(),
            new SearchFieldsAction(), new SearchUsersAction(), new SetBindWidgetValueAction(), new SetControlValueAction(),
            new SetGeneralControlValueAction(), new ShareTemplateSaveAction(), new ShareToMeReportListAction(),
            new TableRelationAction(), new TablesOfPackageAction(), new TargetFilterStructureAction(), new TreeDataAction(),
            new UnavailableDimensionMapsAction(), new UpdateSessionAction(), new WidgetRemoveAction(),
            new BeginMiningAction(), new GetPredictionRowsAction(), new InitMiningPaneAction(), new PredictTargetAction(),
            new PreviewMiningAction(), new RemoveMiningAction(), new RemovePredictionRowAction(), new SaveMiningAction(),
            new SetMiningStateAction(), new ToggleMiningStateAction()
    };

    public String actionOP() {
        return "fr_bi_dezi";
    }

    public void process(HttpServletRequest req, HttpServletResponse res, String op, String sessionID) throws Exception {
        // Loads platform data on every request, before authentication, so it runs even for callers
        // who are later refused.
        FSContext.initData();
        res.setHeader("Pragma", "No-cache");
        res.setHeader("Cache-Control", "no-cache, no-store");
        res.setDateHeader("Expires", -10);
        // A null authentication means the request itself carries no login; dealCookie then gets a
        // chance to restore one from cookies, and the lookup is tried once more.
        FSAuthentication authentication = FSAuthenticationManager.exAuth4FineServer(req);
        if (authentication == null) {
            AbstractFSAuthService.dealCookie(req, res);
            authentication = FSAuthenticationManager.exAuth4FineServer(req);
        }
        // The vote is taken even when authentication is still null, so the keeper decides about
        // anonymous callers.
        PrivilegeVote vote = FSManager.getFSKeeper().access(authentication);
        // A root user is let through even when the vote refuses; the null test keeps isRoot from
        // being called on an anonymous request.
        if (vote.isPermitted() || (authentication != null && authentication.isRoot())) {
            WebActionsDispatcher.dealForActionCMD(req, res, sessionID, actions);
        } else {
            // The vote writes its own response for a refused request, and no command runs.
            vote.action(req, res);
        }
    }
}
