/*
 * Shared base for the process-wide cube manager. getCubeManager picks the cluster or single-node
 * implementation, while the base keeps the generation status, the timers, the table-to-package map
 * and the objects of the current run. An environment change cancels all timers, lets the subclass
 * clean up and clears the static instance, so the next getCubeManager call creates one again. The
 * base also gathers the column relations that saved reports and pack filters use, and moves cube
 * folders when the base path changes.
 */
package com.fr.bi.cube.engine;

import com.fr.bi.aconfig.BIBusiPack;
import com.fr.bi.aconfig.BIConnectionManager;
import com.fr.bi.aconfig.BIInterfaceAdapter;
import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cluster.BIClusterManager;
import com.fr.bi.cluster.BIClusterStatusManager;
import com.fr.bi.cluster.ClusterCubeManager;
import com.fr.bi.cube.engine.store.ColumnFieldKey;
import com.fr.bi.cube.engine.store.GroupManager;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BIDataColumn;
import com.fr.bi.data.BITableField;
import com.fr.bi.data.BITableKey;
import com.fr.bi.fs.BIReportNode;
import com.fr.bi.report.BIReport;
import com.fr.bi.util.BIReportUtils;
import com.fr.fs.FSConfig;
import com.fr.fs.control.systemmanager.SystemManagerFavoriteAndADHOC;
import com.fr.general.ComparatorUtils;
import com.fr.general.DateUtils;
import com.fr.general.GeneralContext;
import com.fr.json.JSONObject;
import com.fr.stable.EnvChangedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

public abstract class CubeManager implements BICubeManager {

    /**
     * This class only clears the field, in envChanged. getCubeManager returns whatever it holds
     * after calling the chosen implementation's getInstance.
     */
    protected static BICubeManager biCubeManager;

    static {
        // Registered once when the class loads, so every environment change reaches the current
        // manager.
        GeneralContext.addEnvChangedListener(new EnvChangedListener() {
            public void envChanged() {
                CubeManager.getCubeManager().envChanged();
            }
        });
    }

    protected List<Timer> timerList = new ArrayList<Timer>();
    protected volatile boolean watingThread = false;
    /**
     * Status 1 means a generation is running, as isCubeGenerating checks. Being volatile, the
     * field lets other threads see changes without locking.
     */
    protected volatile byte statue = 0;
    /**
     * Maps a table key to package names; getPackageNameIterator reads it under a lock on the map
     * itself.
     */
    protected Map<BITableKey, Set<String>> analysisTablePackage = new HashMap<BITableKey, Set<String>>();
    protected CubeGeneratingObjects object;

    /**
     * 使用单例模式获取盘上Cube文件的管理者。
     *
     * @return 盘上Cube文件的管理者。
     */
    public static BICubeManager getCubeManager() {
        if (biCubeManager == null) {
            // Only the master of a cluster generates through its slaves; a slave builds and checks
            // its own tables, as a single node does.
            if (BIClusterManager.getInstance().useCluster() && BIClusterManager.getInstance().isMaster()) {
                BIClusterStatusManager.envChanged();
                ClusterCubeManager.getInstance();
            } else {
                SingleCubeManager.getInstance();
            }
        }
        return biCubeManager;
    }

    @Override
    public Iterator<String> getPackageNameIterator(BITableKey tableKey) {
        // A table with no entry gives an empty iterator rather than null.
        synchronized (analysisTablePackage) {
            Set<String> set = analysisTablePackage.get(tableKey);
            if (set == null) {
                return new HashSet<String>().iterator();
            }
            return set.iterator();
        }
    }

    public CubeGeneratingObjects getGeneratringObject() {
        return object;
    }

    /**
     * Snapshots the packs, pack groups, user info, field relations and table relations meant for
     * generating. It gives the run a new empty connection set and empty key maps, so lookups on
     * the result find no stored relations until those maps are filled.
     */
    protected static CubeGeneratingObjects createCubeGeneratingObjects() {
        //运行时全局数据传递
        CubeGeneratingObjects ggo = new CubeGeneratingObjects();
        ggo.setPacks(BIInterfaceAdapter.getBIBusiPackManager().getCurrentPackage4Generating());
        ggo.setPackGroup(BIInterfaceAdapter.getBIBusiPackManager().getCurrentPackageGroup4Generating());
        ggo.setUserInfo(BIConnectionManager.getInstance().GeneratingUseGetLoginUserInfo());
        ggo.setFieldRelation(BIConnectionManager.getInstance().GeneratingUseGetFieldRelation());
        ggo.setRelationSet(BIConnectionManager.getInstance().GeneratingUseSettingUseTableFieldRelation());
        ggo.setConnectionSet(new HashSet<BITableRelation>());
        ggo.setPrimaryKeyMap(new HashMap<BITableKey, Set<BITableRelation>>());
        ggo.setForeignKeyMap(new HashMap<BITableKey, Set<BITableRelation>>());
        return ggo;
    }

    @Override
    public byte getStatue() {
        return statue;
    }

    @Override
    public void setStatue(byte statue) {
        if (statue != this.statue) {
            this.statue = statue;
        }
    }

    @Override
    public boolean isWaiting() {
        return watingThread;
    }

    @Override
    public void envChanged() {
        // Does nothing while no manager is set. Indexes are released and timers cancelled before
        // the subclass hook runs. The static field is cleared last, so the next getCubeManager
        // call builds a fresh manager.
        if (biCubeManager != null) {
            releaseAllIndexs();
            if (timerList != null) {
                for (int i = 0; i < this.timerList.size(); i++) {
                    this.timerList.get(i).cancel();
                }
                timerList.clear();
            }
            envChange();
            biCubeManager = null;
        }
    }

    protected abstract void envChange();

    /**
     * Hook for subclasses; the base version holds no indexes and does nothing.
     */
    protected void releaseAllIndexs() {
    }

    protected static String getCurrentDateTime() {
        return DateUtils.DATETIMEFORMAT2.format(new Date());
    }

    /**
     * Pack filters supply control columns from their statistics_element entries. Each system
     * favourite and each stored report is then parsed. Given those columns plus the report's own
     * control columns, every widget adds the relations it uses to one shared set. Any failure
     * stops the gathering and returns what was collected so far, possibly an empty set.
     */
    protected Set<ColumnFieldKey> getRelationInUse() {
        Set<ColumnFieldKey> relationSet = new HashSet<ColumnFieldKey>();
        try {
            BIBusiPack[] BIBusiPacks = BIInterfaceAdapter.getBIBusiPackManager().getAllAnalysisUseBIPack();

            List<JSONObject> allFilters = new ArrayList<JSONObject>();
            for(BIBusiPack pack : BIBusiPacks) {
                allFilters.addAll(pack.createAllFilterJSONCollection());
            }
            Set<BITableField> controlColumns = createFieldList(allFilters.iterator());
            List<BIReportNode> biFavoriteOnlyList = SystemManagerFavoriteAndADHOC.getInstance().findSysBIReportNodes();
            dealWithBIReportNodeList(biFavoriteOnlyList, controlColumns, relationSet);
            List<BIReportNode> biReportList = FSConfig.getInstance().getControl().getBIReportDAO().listAll();
            dealWithBIReportNodeList(biReportList, controlColumns, relationSet);
        } catch (Throwable e){

        }
        return relationSet;
    }

    private Set<BITableField> createFieldList(Iterator<JSONObject> it) throws Exception {
        Set<BITableField> tableFieldSet = new HashSet<BITableField>();
        while (it.hasNext()) {
            JSONObject jo = it.next();
            // Entries lacking the key, or whose value is not a JSON object, are skipped.
            if (jo.has("statistics_element")) {
                Object obj = jo.get("statistics_element");
                if (obj instanceof JSONObject) {
                    BIDataColumn column = new BIDataColumn();
                    column.parseJSON((JSONObject) obj);
                    tableFieldSet.add(new BITableField(column));
                }
            }
        }
        return tableFieldSet;
    }

    private void dealWithBIReportNodeList(List<BIReportNode> list, Set<BITableField> controlColumns, Set<ColumnFieldKey> relationSet) {
        for (BIReportNode node : list) {
            // A report that fails to parse is skipped, and the other reports still count.
            try {
                JSONObject jsonObject = BIReportUtils.getBIReportNodeJSON(node);
                if (jsonObject != null) {
                    BIReport report = new BIReport();
                    report.parseJSON(jsonObject, node.getUserId());
                    Set<BITableField> allUsedColumns = new HashSet<BITableField>();
                    allUsedColumns.addAll(controlColumns);
                    allUsedColumns.addAll(report.getControlColumns());
                    int reportWidgetCount = report.getWidgetsCount();
                    for (int j = 0; j < reportWidgetCount; j++) {
                        report.getWidget(j).calculateUsedRelations(relationSet, allUsedColumns);
                    }
                }
            } catch (Exception ignore) {

            }
        }
    }

    protected void reCalculateNodes() {
        // Runs on a new thread, so this method returns before regrouping finishes.
        new Thread() {
            @Override
            public void run() {
                System.out.println("开始重新计算已经使用的结构");
                GroupManager.getGroupManager().reCalculateGroups();
                System.out.println("重新计算完成！");
            }
        }.start();
    }

    protected void renameToNewDirect(String newThreadBase) {
        String oldThreadBase = CubeEngineUtils.getCubeBasePath();
        String newBase = newThreadBase;
        if (ComparatorUtils.equals(oldThreadBase, newBase)) {
            return;
        }
        // The base path switches before moving, stays switched if the old folder is absent, and
        // switches back to the old folder if the move fails.
        CubeEngineUtils.setCubeBasePath(newBase);
        if (new File(oldThreadBase).exists()) {
            try {
                CubeEngineUtils.moveFiles(oldThreadBase, newBase);
            } catch (Exception ignore) {
                CubeEngineUtils.setCubeBasePath(oldThreadBase);
            }
        }
    }

    protected void renameToCurrentDirect() {
        String basePath = CubeEngineUtils.getCubeBasePath();
        // If a folder named as the base path plus _temp exists, such as /cube_temp for /cube, its
        // files move into the base path. A failed move is ignored.
        File tempFile = new File(basePath + "_temp");
        if (tempFile.exists()) {
            try {
                CubeEngineUtils.moveFiles(basePath + "_temp", basePath);
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public boolean isCubeGenerating() {
        return getStatue() == 1;
    }
}
