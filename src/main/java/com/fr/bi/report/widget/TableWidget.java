/*
 * Summary table widget: the "view" setting names its row dimensions, column dimensions and shown
 * targets, which are looked up among the parsed ones. getCubeNode queries the cube, filters by
 * dimensions and then by target values, sorts, and recomputes totals when filters apply. When the
 * whole result had to be fetched first, it cuts one page at the end. Without column dimensions it
 * builds a plain row tree, and otherwise a cross tree. createBIBlock wraps the widget in a block
 * whose executer is a CubeExecutor.
 */
package com.fr.bi.report.widget;

import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.index.build.CubeIndexManager;
import com.fr.bi.cube.engine.report.sumary.CubeExecutor;
import com.fr.bi.cube.engine.result.CrossExpander;
import com.fr.bi.cube.engine.result.NewCrossRoot;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.result.NodeExpander;
import com.fr.bi.cube.engine.store.PageProvider;
import com.fr.bi.design.session.BIDesignSessionIDInfo;
import com.fr.bi.report.data.BITableReportSetting;
import com.fr.bi.report.data.dimension.BIDimension;
import com.fr.bi.report.data.target.BISumaryTarget;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.json.JSONObject;
import com.fr.report.core.block.BlockSequenceExecuter;
import com.fr.report.core.sheet.SheetExecuter;
import com.fr.report.poly.AbstractPolyECBlock;
import com.fr.report.poly.TemplateBlock;
import com.fr.report.report.TemplateReport;
import com.fr.web.core.SessionDealWith;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 汇总表：行维度、列维度和指标由"view"里的BITableReportSetting决定
 */
public class TableWidget extends BISumaryWidget {
    private BITableReportSetting setting = new BITableReportSetting();

    @Override
    public void parseJSON(JSONObject jo, long userId) throws Exception {
        super.parseJSON(jo, userId);
        if (jo.has("view")) {
            setting.parseJSON(jo.getJSONObject("view"));
        }
    }

    public BITableReportSetting getReportSetting() {
        return setting;
    }

    public int hasNumber() {
        return setting.hasNumber();
    }

    @Override
    public boolean isFreeze() {
        return setting.isFreeze();
    }

    @Override
    public void setSelectedSwitchable(String switchId) {
        setting.setSelectedSwitchable(switchId);
    }

    @Override
    public BIDimension[] getUsedDimensions(boolean column) {
        // Names that match no dimension are dropped, so the result can be shorter than the
        // setting; order follows the setting.
        String[] names = column ? setting.getColumn() : setting.getRow();
        List<BIDimension> list = new ArrayList<BIDimension>();
        for (int i = 0; i < names.length; i++) {
            BIDimension d = CubeEngineUtils.findDimensionByName(names[i], getDimensions());
            if (d != null) {
                list.add(d);
            }
        }
        return list.toArray(new BIDimension[list.size()]);
    }

    @Override
    public BISumaryTarget[] getUsedTargets() {
        String[] names = setting.getSumary();
        List<BISumaryTarget> list = new ArrayList<BISumaryTarget>();
        for (int i = 0; i < names.length; i++) {
            // Names that match no target are dropped; order follows the setting.
            BISumaryTarget t = CubeEngineUtils.findDimensionByName(names[i], getTargets());
            if (t != null) {
                list.add(t);
            }
        }
        return list.toArray(new BISumaryTarget[list.size()]);
    }

    @Override
    protected TemplateBlock createBIBlock(String sessionID) {
        return new PolyCubeECBlock(this, sessionID, page);
    }

    /**
     * 从cube取当前页的结果，有列维度时是交叉表的NewCrossRoot，否则是Node。
     * 经过维度过滤、指标过滤和排序，有过滤时汇总值重算
     */
    @Override
    public Object getCubeNode(String sessionID) {
        BIDimension[] rows = getUsedDimensions(false);
        BIDimension[] columns = getUsedDimensions(true);
        BISumaryTarget[] used = getUsedTargets();
        BISumaryTarget[] all = getTargets();
        BITargetBind drill = new BITargetBind(this);
        // Keys cover all targets, not just the shown ones, so a filter or sort that names a hidden
        // target still finds its key.
        Map<String, TargetGettingKey> keys = new HashMap<String, TargetGettingKey>();
        for (int i = 0; i < all.length; i++) {
            keys.put(all[i].getName(), new TargetGettingKey(all[i].createSumaryKey(), all[i].getName()));
        }
        boolean needAll = needPreCalculateAll();
        // When the whole result must be computed first, the query gets -1 instead of the page, and
        // the page is cut later by createPageNode. For example, page 3 with a dimension filter
        // queries with -1 and returns createPageNode(3).
        int queryPage = needAll ? -1 : page;
        if (columns.length == 0) {
            Node root = CubeIndexManager.getInstance().queryNode(getWidgetName(), used, rows, rows, all, queryPage,
                    getTargetBind(), drill, sessionID, NodeExpander.ALL_EXPANDER);
            // Dimension filters run before target filters; a null from either means nothing is
            // left, and an empty Node is returned.
            root = root.createResultFilterNode(rows, keys);
            root = root == null ? null : root.createResultFilterNode(getTargetFilterMap(), keys);
            if (root == null) {
                return new Node(null, null);
            }
            // A sort by target replaces the dimension sort rather than combining with it.
            root = useTargetSort() ? root.createSortedNode(getTargetSort(), keys) : root.createSortedNode(rows, keys);
            if (needSumary()) {
                // Totals are recomputed after filtering, so they cover only the rows that remain.
                root = root.sumary(getTargetsKey());
            }
            // A page is cut here only when the whole result was fetched and the page is positive;
            // otherwise the query already used the page.
            return needAll && page > 0 ? root.createPageNode(page) : root;
        }
        // The page provider is built before the cross query, and it is also stored on the design
        // session when one exists.
        PageProvider provider = CubeIndexManager.getInstance().getPageProvider(used, rows, all, getTargetBind(), drill, sessionID);
        BIDesignSessionIDInfo info = (BIDesignSessionIDInfo) SessionDealWith.getSessionIDInfor(sessionID);
        if (info != null) {
            info.setWidgetTotalPages(getWidgetName(), provider);
        }
        NewCrossRoot root = CubeIndexManager.getInstance().queryCrossRoot(used, rows, columns, all, queryPage,
                getTargetBind(), drill, sessionID, CrossExpander.ALL_EXPANDER, provider);
        root = root.createResultFilterNodeWithTopValue(rows, columns, keys);
        root = root.createResultFilterNodeWithTopValue(getTargetFilterMap(), keys);
        root = useTargetSort() ? root.createSortedNode(getTargetSort(), keys) : root.createSortedNode(rows, columns, keys);
        if (needSumary()) {
            // Unlike the row path, dosumary is called for its effect on root, and root is not
            // reassigned.
            root.dosumary(getTargetsKey());
        }
        return needAll && page > 0 ? root.createPageNode(page) : root;
    }

    /**
     * 汇总表的模板块，执行时生成CubeExecutor
     */
    private static class PolyCubeECBlock extends AbstractPolyECBlock {
        private static final long serialVersionUID = 3521466785542330457L;
        private TableWidget widget;
        private String sessionID;
        private int page;

        /**
         * The widget, session and page are fixed when the block is made, so a later setPage on the
         * widget does not reach executers created from this block.
         */
        PolyCubeECBlock(TableWidget widget, String sessionID, int page) {
            this.widget = widget;
            this.sessionID = sessionID;
            this.page = page;
        }

        @Override
        protected SheetExecuter createSheetExecuter(TemplateReport report, AbstractPolyECBlock template, Map paramMap,
                                                    BlockSequenceExecuter paramerSequenceExecuter) {
            return new CubeExecutor(report, widget, sessionID, template, paramMap, page);
        }
    }
}
