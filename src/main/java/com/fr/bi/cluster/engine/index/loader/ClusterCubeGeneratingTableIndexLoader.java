/*
 * Supplies table indexes while cubes are being generated in cluster mode, as a process-wide
 * singleton. For each table definition the master gives a location. If it equals the current
 * project, the table is read from local files, using the temp cube path when it holds
 * version_cube.fcube and the regular cube path otherwise. Any other location yields a
 * ClusterTableIndex in generating mode that sends its reads to that slave. An environment-change
 * listener releases the current instance and puts a fresh one in HOLDER, which getInstance adopts
 * on its next call.
 */
package com.fr.bi.cluster.engine.index.loader;

import com.fr.base.FRContext;
import com.fr.bi.cluster.BIClusterManager;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.cube.engine.base.ValueCreater;
import com.fr.bi.cube.engine.index.build.LocalTableIndex;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.build.BaseTableIndex;
import com.fr.bi.cube.engine.index.build.AbstractTableIndexManager;
import com.fr.bi.data.BITableDefine;
import com.fr.general.ComparatorUtils;
import com.fr.general.GeneralContext;
import com.fr.stable.EnvChangedListener;

import java.io.File;

public class ClusterCubeGeneratingTableIndexLoader extends AbstractTableIndexManager {
    private static ClusterCubeGeneratingTableIndexLoader loader;

    static {
        // Registered once when the class is loaded, so every later environment change replaces the
        // singleton.
        GeneralContext.addEnvChangedListener(new EnvChangedListener() {
            public void envChanged() {
                ClusterCubeGeneratingTableIndexLoader.envChanged();
            }
        });
    }

    /**
     * Synchronized on the class. It copies the holder's current instance into loader on first use or after
     * an environment change.
     */
    public static synchronized ClusterCubeGeneratingTableIndexLoader getInstance() {
        if (loader == null) {
            loader = HOLDER.instance;
        }
        return loader;
    }

    /**
     * Shares the class lock with getInstance, so no caller gets the instance while it is being
     * released and swapped. Clearing loader forces the next getInstance to take the new
     * HOLDER.instance.
     */
    private static synchronized void envChanged() {
        if (loader != null) {
            loader.releaseAll();
        }
        loader = null;
        HOLDER.instance = new ClusterCubeGeneratingTableIndexLoader();

    }

    /**
     * By Java class-initialisation rules, the first instance is created only when HOLDER is first
     * touched.
     */
    private static class HOLDER {
        private static ClusterCubeGeneratingTableIndexLoader instance = new ClusterCubeGeneratingTableIndexLoader();
    }

    @Override
    public synchronized CubeTable getTableIndex(final BITableDefine td) {
        return indexMap.get(td.createKey(), new ValueCreater<CubeTable>() {
            @Override
            public CubeTable createNewObject() {
                BaseTableIndex ti = null;
                try {
                    String path = BIClusterUtils.getTablePathFormMaster(td.createKey());
                    if (path == null) {
                        return null;
                    }
                    if (ComparatorUtils.equals(path, BIClusterManager.getInstance().getCurrentProject())) {
                        String fp = CubeEngineUtils.getTempTablePath(td.getDbName(), td.getSchema(), td.getTableName(), td.getDBLink());
                        if (!new File(fp,
                                "version_cube.fcube").exists()) {
                            fp = CubeEngineUtils.getCubeTablePath(td.getDbName(), td.getSchema(), td.getTableName(), td.getDBLink());
                        }
                        ti = new LocalTableIndex(fp,
                                td.getDbName(), td.getSchema(), td.getTableName(), td.getShowName(), td.getDBLink());
                    } else {
                        // The true flag puts the remote index in generating mode, which it passes
                        // on to its slave requests and group maps.
                        ti = new ClusterTableIndex(true, path,
                                td.getDbName(), td.getSchema(), td.getTableName(), td.getShowName(), td.getDBLink());
                    }
                } catch (Exception e) {
                    FRContext.getLogger().error("Cube存在问题，请查看日志检查数据连接等", e);
                }
                return ti;
            }
        });
    }

    @Override
    public CubeTable getTableIndexByPath(BITableDefine provider) {
        return null;
    }

}
