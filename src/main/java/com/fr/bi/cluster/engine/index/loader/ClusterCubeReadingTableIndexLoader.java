/*
 * Supplies table indexes for reading cubes in cluster mode, as a process-wide singleton replaced
 * on every environment change. For each table definition the master gives a location. If it equals
 * the current project, the table is opened locally; any other location yields a ClusterTableIndex
 * that reads from that slave in non-generating mode.
 */
package com.fr.bi.cluster.engine.index.loader;

import com.fr.base.FRContext;
import com.fr.bi.cluster.BIClusterManager;
import com.fr.bi.cluster.utils.BIClusterUtils;
import com.fr.bi.cube.engine.base.ValueCreater;
import com.fr.bi.cube.engine.index.build.LocalTableIndex;
import com.fr.bi.cube.engine.index.build.CubeTable;
import com.fr.bi.cube.engine.index.build.BaseTableIndex;
import com.fr.bi.cube.engine.index.build.AbstractTableIndexManager;
import com.fr.bi.data.BITableDefine;
import com.fr.general.ComparatorUtils;
import com.fr.general.GeneralContext;
import com.fr.stable.EnvChangedListener;

public class ClusterCubeReadingTableIndexLoader extends AbstractTableIndexManager {
    private static ClusterCubeReadingTableIndexLoader loader;

    static {
        GeneralContext.addEnvChangedListener(new EnvChangedListener() {
            public void envChanged() {
                ClusterCubeReadingTableIndexLoader.envChanged();
            }
        });
    }

    /**
     * Shares the class lock with envChanged. After an environment change, the first call adopts
     * the fresh HOLDER instance.
     */
    public static synchronized ClusterCubeReadingTableIndexLoader getInstance() {
        if (loader == null) {
            loader = HOLDER.instance;
        }
        return loader;
    }

    private static synchronized void envChanged() {
        if (loader != null) {
            loader.releaseAll();
        }
        loader = null;
        HOLDER.instance = new ClusterCubeReadingTableIndexLoader();

    }

    private static class HOLDER {
        private static ClusterCubeReadingTableIndexLoader instance = new ClusterCubeReadingTableIndexLoader();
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
                        // The local index is built without an explicit file path, unlike the
                        // generating loader, which chooses between the temp and cube paths.
                        ti = new LocalTableIndex(td.getDbName(),
                                td.getSchema(), td.getTableName(), td.getShowName(), td.getDBLink());
                    } else {
                        // The six-argument constructor builds the remote index with isGenerating
                        // set to false.
                        ti = new ClusterTableIndex(path,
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
